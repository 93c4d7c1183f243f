/*
 * Checks whether the screen is taller than common aspect ratios and scales sizes up by 1.125 when
 * it is. Each method reads the size from ResourceUtils.getScreenSize() and compares height over
 * width. isLongScreen and scaleForLongScreen use an inclusive 1.85 threshold. getScaledWidth and
 * getAdaptedWidth compute the same result with an exclusive 16:9 threshold.
 */
package com.solvifen.util;

import android.graphics.Point;

public class ScreenUtil {
    private static final double LONG_SCREEN_RATIO = 1.85;
    private static final double WIDE_SCREEN_RATIO = 16D / 9;
    private static final double SCALE_FACTOR = 1.125;

    public static boolean isLongScreen() {
        Point point = ResourceUtils.getScreenSize();
        int sh = ResourceUtils.getStatusBarHeight();
        int nh = ResourceUtils.getNavigationBarHeight();

        LogUtils.error("ScreenUtil", "sh = " + sh + " nh = " + nh);

        // A 1080 x 2160 screen gives 2.0 and counts as long; 1080 x 1920 gives about 1.78 and does
        // not.
        double ratio = ((double) point.y) / ((double) point.x);

        LogUtils.error("ScreenUtil", "width = " + point.x + " height = " + point.y + " ratio = " + ratio);
        return ratio >= LONG_SCREEN_RATIO;
    }

    public static double scaleForLongScreen(double input) {
        if (isLongScreen()) {
            return input * SCALE_FACTOR;
        }
        return input;
    }

    public static int getScaledWidth(double ratio) {
        Point point = ResourceUtils.getScreenSize();
        double curRatio = (double) point.y / point.x;
        if (curRatio > WIDE_SCREEN_RATIO) {
            ratio *= SCALE_FACTOR;
        }
        // On 1080 x 2340, a ratio of 2.17 exceeds 16/9, so a ratio of 0.8 becomes 0.9 and 972 is
        // returned; the cast truncates.
        return (int) (point.x * ratio);
    }

    public static int getAdaptedWidth(double ratio) {
        Point point = ResourceUtils.getScreenSize();
        double curRatio = (double) point.y / point.x;
        if (curRatio > WIDE_SCREEN_RATIO) {
            ratio *= SCALE_FACTOR;
        }
        return (int) (point.x * ratio);
    }
}
