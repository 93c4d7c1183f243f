package com.solvifen.swiss.core.model;

/**
 * On/off state of a device switch. The value is what commands and preferences carry, and equals
 * AppConfig.STATE_OPEN / STATE_CLOSE.
 */
public enum SwitchState {
    OPEN(1),
    CLOSE(0);

    private final int value;

    SwitchState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Only the open value gives OPEN; every other value gives CLOSE.
     */
    public static SwitchState fromValue(int value) {
        return value == OPEN.value ? OPEN : CLOSE;
    }
}
