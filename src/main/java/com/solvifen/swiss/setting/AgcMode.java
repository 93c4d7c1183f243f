package com.solvifen.swiss.setting;

/**
 * AGC setting, sent per channel with command 32.
 */
public enum AgcMode {
    ;

    private final int value;

    AgcMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
