/*
 * Holds one packet read from the device link: its byte payload plus a device-side and a host-side
 * timestamp, with plain accessors and a toString that prints all three.
 */
package com.solvifen.swiss.device;

import java.util.Arrays;

public class AudioFrame {
    private long deviceTime;
    private byte[] frameData;
    private long hostTime;

    public long getDeviceTime() {
        return deviceTime;
    }

    public void setDeviceTime(long deviceTime) {
        this.deviceTime = deviceTime;
    }

    /**
     * Stores the given array itself, so later changes to that array show through getFrameData.
     */
    public void setFrameData(byte[] frameData) {
        this.frameData = frameData;
    }

    public void setHostTime(long hostTime) {
        this.hostTime = hostTime;
    }

    public byte[] getFrameData() {
        return frameData;
    }

    public long getHostTime() {
        return hostTime;
    }

    public String toString() {
        return "AudioFrame{deviceTime=" + this.deviceTime + ", hostTime=" + this.hostTime + ", frameData=" + Arrays.toString(this.frameData) + '}';
    }
}
