package com.solvifen.swiss.sdk.relay;

public final class Relay {
    /**
     * While set, the queued writes of every link hold back.
     */
    public static volatile boolean writeBlocked = false;

    private Relay() {
    }
}
