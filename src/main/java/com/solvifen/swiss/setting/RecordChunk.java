package com.solvifen.swiss.setting;

/**
 * Bass setting, sent with command 51.
 */
public enum RecordChunk {
    ;

    private final int value;

    RecordChunk(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
