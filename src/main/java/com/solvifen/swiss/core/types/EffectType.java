package com.solvifen.swiss.core.types;

/**
 * Effect values of parameter 101 that the relay must not remember as the last voice effect.
 */
public enum EffectType {
    DEVOCAL_OPEN(106);

    private final int value;

    EffectType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
