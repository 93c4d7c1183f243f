package com.solvifen.swiss.setting;

/**
 * Per-channel feature; the value is the id of the command that switches it on.
 */
public enum ChannelFeature {
    ;

    private final int value;

    ChannelFeature(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
