package com.solvifen.swiss.setting;

/**
 * Relay stage, passed to the relay as its int value.
 */
public enum Stage {
    ;

    private final int value;

    Stage(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
