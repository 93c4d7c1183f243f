package com.solvifen.swiss.setting;

/**
 * Output mode, sent with the effect parameter 101. A synchronous stream task switches to
 * THIRD_MODE.
 */
public enum OutputMode {
    THIRD_MODE(103);

    private final int value;

    OutputMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
