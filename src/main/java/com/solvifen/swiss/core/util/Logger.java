package com.solvifen.swiss.core.util;

import android.os.Build;
import android.util.Log;

/**
 * Static logcat front for the SDK and the app. log is the plain trace level (verbose), debug, info
 * and error map to the logcat level of the same name.
 */
public final class Logger {
    private static final String TAG = "Logger";

    private Logger() {
    }

    /**
     * Called once at app start; marks the start of a session in the log with the phone model and
     * Android version.
     */
    public static void init() {
        Log.i(TAG, "init: " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
    }

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
