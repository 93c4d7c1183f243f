/*
 * Contract shared by the recording sources: setters for quality, noise processing, bitrate and
 * per-channel flags, a data callback, and a start, stop and release lifecycle, at 48000 Hz with
 * two channels.
 */
package com.solvifen.recording;

import com.solvifen.swiss.listener.RecordParams;
import com.solvifen.swiss.sdk.type.BitrateMode;
import com.solvifen.swiss.core.model.NoiseLevel;

interface RecordSource {
    int SAMPLE_RATE = 48000;
    int CHANNEL_COUNT = 2;

    void setQuality(int quality);

    void setDataCallback(RecordingController.DataCallback callback);

    void setProcessMode(NoiseLevel sampleProcessMode);

    void setBitrateMode(BitrateMode bitrateMode);

    void start(String fileDir, boolean loopback, RecordParams listener);

    void setChannelFlags(boolean changeA, boolean changeB, boolean changeC, int mask);

    boolean isDirect();

    void release();

    void stop();
}
