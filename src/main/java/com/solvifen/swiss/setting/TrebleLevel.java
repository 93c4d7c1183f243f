package com.solvifen.swiss.setting;

/**
 * Treble level, sent per channel with command 28.
 */
public enum TrebleLevel {
    ;

    private final int value;

    TrebleLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
