package com.torbelio.cameraview.filter;

/**
 * How many camera textures a filter group is drawn on: only the first camera's, or each camera's
 * in dual mode.
 */
public enum FilterType {
    SINGLE_INPUT_TEXTURE(0),
    DUAL_INPUT_TEXTURE(1);

    private final int value;

    FilterType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
