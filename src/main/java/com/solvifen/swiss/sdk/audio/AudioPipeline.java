package com.solvifen.swiss.sdk.audio;

import android.os.Handler;

import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.sdk.connection.task.TransferTask;
import com.solvifen.swiss.sdk.statistics.DeviceStatistics;

import java.nio.charset.StandardCharsets;

/**
 * Takes the event frames of one device: fills its DeviceInfo and serial number, hands firmware
 * acknowledgements to the running transfer and posts everything else to the callback handler as a
 * message (what = event, arg1 = device index, arg2 = value, obj = text payload).
 */
public class AudioPipeline {
    public static final int EVENT_NAME = 1;
    public static final int EVENT_FIRMWARE = 2;
    public static final int EVENT_SERIAL = 3;
    public static final int EVENT_BATTERY = 4;
    public static final int EVENT_KEY = 5;
    public static final int EVENT_ACK = 6;
    public static final int EVENT_OTA = 7;
    /**
     * The mic reports one of its states, packed as key << 16 | value like an acknowledgement.
     */
    public static final int EVENT_PARAM = 8;
    /**
     * The mic's verdict at the end of a firmware transfer: 0 when it took the image, else a
     * negative error code.
     */
    public static final int EVENT_OTA_RESULT = 9;

    private DeviceInfo deviceInfo;
    private Handler uiHandler;
    private Handler callbackHandler;
    private volatile int index;
    private volatile TransferTask task;
    private volatile String serial = "";
    private volatile int lastAck = -1;

    public void init(DeviceInfo deviceInfo, DeviceStatistics statistics, Handler uiHandler, Handler callbackHandler, int index) {
        this.deviceInfo = deviceInfo;
        this.uiHandler = uiHandler;
        this.callbackHandler = callbackHandler;
        this.index = index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTask(TransferTask task) {
        this.task = task;
    }

    public String getSerial() {
        return serial;
    }

    /**
     * The command key and value of the last acknowledgement, packed as key << 16 | value.
     */
    public int getLastAck() {
        return lastAck;
    }

    public void onEvent(int event, int value, byte[] payload) {
        String text = payload == null ? "" : new String(payload, StandardCharsets.UTF_8);
        switch (event) {
            case EVENT_NAME:
                deviceInfo.setDeviceName(text);
                break;
            case EVENT_FIRMWARE:
                deviceInfo.setFirmwareVersion(text);
                break;
            case EVENT_SERIAL:
                serial = text;
                break;
            case EVENT_ACK:
                lastAck = value;
                break;
            case EVENT_OTA:
                TransferTask current = task;
                if (current != null) {
                    current.onProgress(value);
                }
                return;
            case EVENT_OTA_RESULT:
                TransferTask finished = task;
                if (finished != null) {
                    finished.onResult(value);
                }
                return;
            default:
                break;
        }
        Handler handler = callbackHandler != null ? callbackHandler : uiHandler;
        if (handler != null) {
            handler.obtainMessage(event, index, value, text).sendToTarget();
        }
    }
}
