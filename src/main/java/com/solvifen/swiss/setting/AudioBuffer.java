package com.solvifen.swiss.setting;

/**
 * Filter setting, sent with command 41 (40 for the raw form).
 */
public enum AudioBuffer {
    ;

    private final int value;

    AudioBuffer(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
