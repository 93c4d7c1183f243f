package com.solvifen.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    private static final int SLOT_THROTTLED = 0;
    private static final int SLOT_THROTTLED_A = 1;
    private static final int SLOT_THROTTLED_C = 2;
    private static final int SLOT_FAST_CLICK = 3;

    /**
     * Last accepted time of each throttle, so one screen's taps never block another's.
     */
    private static final long[] lastAcceptedTimes = new long[4];

    /**
     * Milliseconds as "HH:mm:ss", hours not capped: 3725000 gives "01:02:05", 30000 gives
     * "00:00:30".
     */
    public static String formatElapsedTime(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * The record timer: "mm:ss" below an hour (65000 gives "01:05"), then the same as
     * formatElapsedTime (3725000 gives "01:02:05").
     */
    public static String formatElapsedTimeShort(long ms) {
        long seconds = ms / 1000;
        if (seconds < 3600) {
            return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        }
        return formatElapsedTime(ms);
    }

    /**
     * An epoch time in the device time zone as "yyyy-MM-dd HH:mm:ss", the file list's creation
     * time.
     */
    public static String formatDate(long epochMs) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(epochMs));
    }

    public static boolean isThrottled(long throttle) {
        return throttle(SLOT_THROTTLED, throttle);
    }

    public static boolean isThrottledA(long throttle) {
        return throttle(SLOT_THROTTLED_A, throttle);
    }

    public static boolean isThrottledC(long throttle) {
        return throttle(SLOT_THROTTLED_C, throttle);
    }

    public static boolean isFastClick(long throttle) {
        return throttle(SLOT_FAST_CLICK, throttle);
    }

    /**
     * Same rule as MediaUtils.isThrottled: a call within throttle ms of the slot's last accepted
     * call is dropped (true) and leaves that time unchanged; any other call is accepted (false) and
     * becomes the new last accepted time. With throttle 800: t runs, t+500 is dropped, t+900 runs.
     */
    private static synchronized boolean throttle(int slot, long throttle) {
        long now = System.currentTimeMillis();
        long diff = now - lastAcceptedTimes[slot];
        if (0 < diff && diff < throttle) {
            return true;
        }
        lastAcceptedTimes[slot] = now;
        return false;
    }
}
