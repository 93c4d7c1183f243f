package com.solvifen.swiss.core.model;

/**
 * Outcome of a firmware transfer. Failures have negative codes, the same numbers the transfer
 * reports as a negative progress position.
 */
public enum Segment {
    SUCCESS(0),
    FAIL(-1),
    TIME_OUT(-2),
    NO_FILE(-3),
    NO_SUPPORT(-4);

    private final int code;

    Segment(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Unknown codes map to FAIL.
     */
    public static Segment fromCode(int code) {
        for (Segment segment : values()) {
            if (segment.code == code) {
                return segment;
            }
        }
        return FAIL;
    }
}
