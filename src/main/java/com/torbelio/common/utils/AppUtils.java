package com.torbelio.common.utils;

import android.content.Context;
import android.provider.Settings;

public class AppUtils {

    /**
     * The device's ANDROID_ID. The feedback screen shows it as the device feedback code, and the
     * crash reporter sends it as the user id, so a feedback can be matched with its crash reports.
     */
    public static String getFeedbackCode(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
