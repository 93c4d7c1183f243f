package com.solvifen.swiss.core.model;

/**
 * Device audio sample rate: 48 kHz or 44.1 kHz.
 */
public enum SampleRate {
    SAMPLE_RATE_44K,
    SAMPLE_RATE_48K
}
