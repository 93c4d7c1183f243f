package com.solvifen.swiss.core.model;

/**
 * What the mic's double press does. The value is the index stored in "key_str_mike_double_click".
 */
public enum ButtonEvent {
    PRESS_EVENT(0),
    PLAYPAUSE_EVENT(1);

    private final int value;

    ButtonEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
