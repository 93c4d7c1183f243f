package com.solvifen.swiss.core.util;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static logcat front for the SDK and the app. log is the plain trace level (verbose), debug, info
 * and error map to the logcat level of the same name. After init each line is also appended to
 * SmartMike/log/SmartMike+_log.txt on external storage, the folder the feedback mail attaches.
 */
public final class Logger {
    private static final String TAG = "Logger";
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private static File logFile;

    private Logger() {
    }

    /**
     * Called once at app start; opens the log file and marks the start of a session in the log
     * with the phone model and Android version.
     */
    public static void init() {
        File dir = new File(Environment.getExternalStorageDirectory(), "SmartMike" + File.separator + "log");
        dir.mkdirs();
        logFile = new File(dir, "SmartMike+_log.txt");
        info(TAG, "init: " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
    }

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
        write("V", tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (logFile == null) {
            return;
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            out.write(TIME.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.w(TAG, "write " + logFile + ": " + e);
        }
    }
}
