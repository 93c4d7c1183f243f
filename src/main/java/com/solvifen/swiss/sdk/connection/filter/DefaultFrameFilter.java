package com.solvifen.swiss.sdk.connection.filter;

import com.solvifen.swiss.sdk.audio.AudioPipeline;
import com.solvifen.swiss.sdk.util.FileHeaderParser;

import java.util.Arrays;

/**
 * Frames from the mic: FF 5A, length (2 bytes, big-endian, whole frame), type (byte 4: 1 audio,
 * 2 event), event (byte 5), value (bytes 6-9, big-endian; the device time in ms for audio),
 * bitrate (byte 10), 53 53 (bytes 11-12), payload (PCM for audio, UTF-8 text for events).
 */
public class DefaultFrameFilter implements FrameFilter {
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_EVENT = 2;
    public static final int HEAD_LENGTH = 13;

    @Override
    public byte[] filter(byte[] frame, AudioPipeline pipeline) {
        if (frame == null || frame.length < HEAD_LENGTH) {
            return null;
        }
        int type = frame[4] & 0xFF;
        if (type == TYPE_EVENT) {
            if (pipeline != null) {
                pipeline.onEvent(frame[5] & 0xFF, (int) FileHeaderParser.readValue(frame, 6, 9),
                        Arrays.copyOfRange(frame, HEAD_LENGTH, frame.length));
            }
            return null;
        }
        if (type != TYPE_AUDIO) {
            return null;
        }
        byte[] out = new byte[8 + frame.length - HEAD_LENGTH];
        System.arraycopy(frame, 6, out, 0, 4);
        out[7] = frame[10];
        System.arraycopy(frame, HEAD_LENGTH, out, 8, frame.length - HEAD_LENGTH);
        return out;
    }
}
