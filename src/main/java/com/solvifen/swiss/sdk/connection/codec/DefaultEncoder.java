// Stand-in for the mic's own codec (a library of the mic's maker that cannot be had): the mic's
// compressed formats are not known here, so every codec carries the samples as plain PCM.
package com.solvifen.swiss.sdk.connection.codec;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.media.Codec;
import com.solvifen.swiss.sdk.packet.PacketFactory;
import com.solvifen.swiss.sdk.util.FileHeaderParser;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Turns filtered audio frames (8-byte head, then samples) into 16-bit PCM.
 * With QCELT (older firmware) process() decodes the frame it is given, whose 4-byte head remains;
 * with the other codecs process() hands out the next frame that feed() queued, or null.
 */
public class DefaultEncoder implements Encoder {
    private final Queue<byte[]> decoded = new ConcurrentLinkedQueue<>();
    private volatile Codec.Type type;
    private int sampleRate;
    private int channels;
    private volatile long timestamp;

    @Override
    public void setFormat(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    @Override
    public void start(Codec.Type type, int bitrate, int mode) {
        decoded.clear();
        this.type = type;
    }

    @Override
    public void feed(AudioFrame frame, boolean limited) {
        byte[] data = frame == null ? null : frame.getFrameData();
        if (type == null || data == null || data.length <= 8) {
            return;
        }
        // The mic counts from the last time sync; recorders compare on the elapsed-realtime clock.
        timestamp = PacketFactory.lastTimestamp + FileHeaderParser.readValue(data, 0, 3);
        decoded.offer(Arrays.copyOfRange(data, 8, data.length));
    }

    @Override
    public byte[] process(byte[] data) {
        if (type == Codec.Type.QCELT) {
            if (data == null || data.length <= 4) {
                return null;
            }
            return Arrays.copyOfRange(data, 4, data.length);
        }
        return decoded.poll();
    }

    @Override
    public int stop() {
        type = null;
        return 0;
    }

    @Override
    public void release() {
        type = null;
        decoded.clear();
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
