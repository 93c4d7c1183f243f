/*
 * Wraps android.util.Log with one instance per tag and a single static threshold shared by every
 * instance, so setLogLevel changes all loggers at once.
 */
package com.torbelio.cameraview.utils;

import android.util.Log;

/**
 * Tagged logger of the camera library; each call joins its arguments with spaces.
 */
public class CameraLogger {

    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_ERROR = 3;

    /**
     * A call logs only when its own level is at or above this threshold. With the default
     * LEVEL_INFO, v() prints nothing, and any value above LEVEL_ERROR silences all four instance
     * methods.
     */
    private static int level = LEVEL_INFO;

    private final String tag;

    private CameraLogger(String tag) {
        this.tag = tag;
    }

    public static CameraLogger create(String tag) {
        return new CameraLogger(tag);
    }

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    /**
     * Writes at info level whatever the threshold is.
     */
    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public void v(Object... data) {
        if (level <= LEVEL_VERBOSE) Log.v(tag, join(data));
    }

    public void i(Object... data) {
        if (level <= LEVEL_INFO) Log.i(tag, join(data));
    }

    public void w(Object... data) {
        if (level <= LEVEL_WARNING) Log.w(tag, join(data));
    }

    public void e(Object... data) {
        if (level <= LEVEL_ERROR) Log.e(tag, join(data));
    }

    private static String join(Object... data) {
        StringBuilder message = new StringBuilder();
        for (Object object : data) {
            // A space goes only between items, and StringBuilder writes a null item as "null".
            if (message.length() > 0) message.append(' ');
            message.append(object);
        }
        return message.toString();
    }
}
