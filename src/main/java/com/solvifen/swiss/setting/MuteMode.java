package com.solvifen.swiss.setting;

/**
 * Mute mode, sent with command 26. Combined with a level as (level << 8) | value, so the value
 * fits in one byte.
 */
public enum MuteMode {
    ;

    private final int value;

    MuteMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
