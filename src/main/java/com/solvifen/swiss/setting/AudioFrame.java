package com.solvifen.swiss.setting;

/**
 * Effect setting, sent with command 50.
 */
public enum AudioFrame {
    ;

    private final int value;

    AudioFrame(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
