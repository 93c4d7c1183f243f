package com.solvifen.swiss.core.model;

/**
 * Which inputs of a mic are active, as a bitmap: bit 0 the mic, bit 1 the headset. Sent with
 * command 99.
 */
public enum ActiveMode {
    BITMAP_BOTH_INACTIVE(0),
    BITMAP_MIKE_ACTIVE(1),
    BITMAP_HEADSET_ACTIVE(2),
    BITMAP_BOTH_ACTIVE(3);

    private final int value;

    ActiveMode(int value) {
        this.value = value;
    }

    /**
     * Unknown values map to BITMAP_BOTH_ACTIVE, the audio processor's default.
     */
    public int getValue() {
        return value;
    }

    public static ActiveMode fromValue(int value) {
        for (ActiveMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return BITMAP_BOTH_ACTIVE;
    }
}
