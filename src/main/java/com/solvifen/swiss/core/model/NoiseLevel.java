package com.solvifen.swiss.core.model;

/**
 * Noise suppression level. The value is what the device gets with command 34, what the "key_ans"
 * preference stores and the position of the noise seek bar (0..3).
 */
public enum NoiseLevel {
    OFF(0),
    LOW(1),
    MEDIUM(2),
    HIGHT(3);

    private final int value;

    NoiseLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values map to OFF.
     */
    public static NoiseLevel fromValue(int value) {
        for (NoiseLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        return OFF;
    }

    /**
     * Seek bar position to level; positions outside 0..3 take the nearest end.
     */
    public static NoiseLevel fromProgress(int progress) {
        return fromValue(Math.max(OFF.value, Math.min(HIGHT.value, progress)));
    }
}
