/*
 * Audio decoding contract: setFormat and start prepare a codec, feed takes device frames, process
 * returns PCM, then stop and release.
 */
package com.solvifen.swiss.sdk.connection.codec;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.media.Codec;

public interface Encoder {
    void setFormat(int sampleRate, int channels);

    void start(Codec.Type type, int bitrate, int mode);

    void feed(AudioFrame frame, boolean limited);

    byte[] process(byte[] data);

    int stop();

    void release();

    int getSampleRate();

    long getTimestamp();
}
