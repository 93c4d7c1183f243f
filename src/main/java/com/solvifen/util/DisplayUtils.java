/*
 * Converts between pixels and scale-independent units using the app's display metrics: density for
 * dp and scaledDensity, which also follows the user's font size, for sp. The float methods convert
 * exactly and the int methods round.
 */
package com.solvifen.util;

import android.util.DisplayMetrics;

import com.torbelio.voice.mobile.base.ApiUtils;

public class DisplayUtils {

    /**
     * Metrics are fetched again on every conversion rather than cached.
     */
    public static DisplayMetrics getDisplayMetrics() {
        return ApiUtils.getAppContext().getResources().getDisplayMetrics();
    }

    public static float pxToDp(float pxValue) {
        final float scale = getDisplayMetrics().density;
        return pxValue / scale;
    }

    public static float pxToSp(float pxValue) {
        final float scale = getDisplayMetrics().scaledDensity;
        return pxValue / scale;
    }

    public static float spToPx(float spValue) {
        final float scale = getDisplayMetrics().scaledDensity;
        return spValue * scale;
    }

    public static float dpToPx(float dpValue) {
        final float scale = getDisplayMetrics().density;
        return dpValue * scale;
    }

    /**
     * Adding 0.5 before the int cast rounds half up for non-negative values: at density 2.0, 15 px
     * gives 7.5 + 0.5 = 8.0, so 8 dp.
     */
    public static int pxToDpInt(int pxValue) {
        final float scale = getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int pxToSpInt(int pxValue) {
        final float fontScale = getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    public static int spToPxInt(int spValue) {
        final float fontScale = getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    public static int dpToPxInt(int dpValue) {
        final float scale = getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
