package com.solvifen.util;

public class TimeUtils {
    private static long lastCallTime = 0L;

    /**
     * True when called within throttle ms of the last accepted call; such calls leave the last
     * accepted time unchanged. Same rule as MediaUtils.isThrottled: with throttle 500, t runs,
     * t+200 is dropped and t+600 runs.
     */
    public static synchronized boolean isThrottled(long throttle) {
        long now = System.currentTimeMillis();
        long diff = now - lastCallTime;
        if (0 < diff && diff < throttle) {
            return true;
        }
        lastCallTime = now;
        return false;
    }
}
