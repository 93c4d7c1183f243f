/*
 * Holder for the codec type enum; the class cannot be instantiated.
 */
package com.solvifen.swiss.media;

public final class Codec {
    private Codec() {
    }

    public enum Type {
        PCM,
        QCELT,
        SMARTQCELT
    }
}
