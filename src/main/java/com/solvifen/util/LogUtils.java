package com.solvifen.util;

import android.util.Log;

/**
 * Static front for android.util.Log. The one-argument error logs under TAG.
 */
public class LogUtils {
    private static final String TAG = "LogUtils";

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
