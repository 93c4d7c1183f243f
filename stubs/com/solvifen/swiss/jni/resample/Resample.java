// Stand-in for the mic SDK's native resampler (a JNI library that cannot be had): same calls,
// written in Java; it converts 16-bit interleaved PCM between rates by linear interpolation, and
// carries the last frame and the position over to the next block so blocks join without a seam.
package com.solvifen.swiss.jni.resample;

public class Resample {
    private final int inRate;
    private final int outRate;
    private final int channels;
    private short[] previous;
    private double position;

    public Resample(int inRate, int outRate, int channels) {
        this.inRate = inRate;
        this.outRate = outRate;
        this.channels = channels;
    }

    public byte[] process(byte[] data, int len) {
        int frames = len / (2 * channels);
        if (frames == 0) {
            return new byte[0];
        }
        // Input frames with the previous block's last frame in front (index 0).
        short[] in = new short[(frames + 1) * channels];
        for (int i = 0; i < frames * channels; i++) {
            in[channels + i] = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
        }
        if (previous == null) {
            previous = new short[channels];
            System.arraycopy(in, channels, previous, 0, channels);
            position = 1.0;
        }
        System.arraycopy(previous, 0, in, 0, channels);
        double step = (double) inRate / outRate;
        int capacity = (int) Math.ceil((frames + 1) / step) + 1;
        byte[] out = new byte[capacity * channels * 2];
        int written = 0;
        while (position < frames) {
            int i0 = (int) position;
            double fraction = position - i0;
            for (int c = 0; c < channels; c++) {
                int a = in[i0 * channels + c];
                int b = in[(i0 + 1) * channels + c];
                int value = (int) Math.round(a + (b - a) * fraction);
                out[written++] = (byte) value;
                out[written++] = (byte) (value >> 8);
            }
            position += step;
        }
        position -= frames;
        System.arraycopy(in, frames * channels, previous, 0, channels);
        byte[] result = new byte[written];
        System.arraycopy(out, 0, result, 0, written);
        return result;
    }

    public void release() {
        previous = null;
        position = 0;
    }
}
