package com.solvifen.swiss.sdk.config;

import com.solvifen.swiss.media.Codec;

/**
 * Format of the audio the mic streams.
 */
public final class AudioConfig {
    public static final int SAMPLE_RATE = 48000;
    public static final int CHANNEL_COUNT = 2;
    public static final Codec.Type DEFAULT_CODEC_TYPE = Codec.Type.PCM;

    private AudioConfig() {
    }
}
