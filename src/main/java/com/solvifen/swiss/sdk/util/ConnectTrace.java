package com.solvifen.swiss.sdk.util;

import android.os.SystemClock;

/**
 * Remembers when the last connect attempt started.
 */
public final class ConnectTrace {
    public static volatile long lastMark;

    private ConnectTrace() {
    }

    public static void mark() {
        lastMark = SystemClock.elapsedRealtime();
    }
}
