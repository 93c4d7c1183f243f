// Stand-in for the mic SDK's native noise suppressor (a JNI library that cannot be had): same
// calls, written in Java; it passes the audio through unchanged.
package com.solvifen.swiss.jni.noisesuppression;

public class NoiseSuppression {
    private int mode;
    private int sampleRate = 48000;
    private int channels = 2;
    private int channel;
    private float level;

    public void init(int mode, int sampleRate, int channels) {
        this.mode = mode;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /**
     * Bytes of one 10 ms frame of 16-bit audio.
     */
    public int getFrameSize() {
        return sampleRate / 100 * channels * 2;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setLevel(float level) {
        this.level = level;
    }

    public byte[] process(byte[] data, int len) {
        byte[] out = new byte[len];
        System.arraycopy(data, 0, out, 0, len);
        return out;
    }

    public void release() {
    }
}
