package com.solvifen.swiss.setting;

/**
 * Noise reduction level, sent per channel with command 31.
 */
public enum NoiseReduction {
    ;

    private final int value;

    NoiseReduction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
