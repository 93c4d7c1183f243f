// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.Config (the Android-native library is
// not available): return codes, the process-wide log and statistics callbacks, and the font
// directory, which is written as a fontconfig file that the ffmpeg processes started by FFmpeg
// are pointed at.
package com.arthenica.mobileffmpeg;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    private static volatile StatisticsCallback statisticsCallback;
    private static volatile LogCallback logCallback;
    private static volatile Statistics lastStatistics;
    /** Directory holding the fonts.conf written by setFontDirectory, or null. */
    static volatile String fontConfigPath;

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void resetStatistics() {
        lastStatistics = null;
    }

    public static Statistics getLastReceivedStatistics() {
        return lastStatistics;
    }

    /**
     * Writes <cacheDir>/.mobileffmpeg/fonts.conf listing fontDirectory and the family aliases in
     * mapping (alias -> family); later executions run with FONTCONFIG_PATH set to it.
     */
    public static void setFontDirectory(Context context, String fontDirectory, Map<String, String> mapping) {
        File dir = new File(context.getCacheDir(), ".mobileffmpeg");
        dir.mkdirs();
        StringBuilder conf = new StringBuilder();
        conf.append("<?xml version=\"1.0\"?>\n<!DOCTYPE fontconfig SYSTEM \"fonts.dtd\">\n<fontconfig>\n");
        conf.append("    <dir>").append(escape(fontDirectory)).append("</dir>\n");
        conf.append("    <cachedir>").append(escape(new File(dir, "cache").getAbsolutePath())).append("</cachedir>\n");
        if (mapping != null) {
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                conf.append("    <match target=\"pattern\">\n")
                        .append("        <test qual=\"any\" name=\"family\"><string>").append(escape(entry.getKey())).append("</string></test>\n")
                        .append("        <edit name=\"family\" mode=\"assign\" binding=\"same\"><string>").append(escape(entry.getValue())).append("</string></edit>\n")
                        .append("    </match>\n");
            }
        }
        conf.append("</fontconfig>\n");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, "fonts.conf")), StandardCharsets.UTF_8)) {
            writer.write(conf.toString());
            fontConfigPath = dir.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void log(long executionId, String line) {
        LogCallback callback = logCallback;
        if (callback != null) {
            try {
                callback.apply(new LogMessage(executionId, line));
            } catch (Throwable ignored) {
                // A failing callback must not stop the reader, or ffmpeg blocks on a full pipe.
            }
        }
    }

    static void statistics(long executionId, int timeMs) {
        Statistics statistics = new Statistics(executionId, timeMs);
        lastStatistics = statistics;
        StatisticsCallback callback = statisticsCallback;
        if (callback != null) {
            try {
                callback.apply(statistics);
            } catch (Throwable ignored) {
                // Same as in log().
            }
        }
    }
}
