package com.solvifen.swiss.setting;

/**
 * Device feature; the value is the id of the command that switches it on.
 */
public enum DeviceFeature {
    ;

    private final int value;

    DeviceFeature(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
