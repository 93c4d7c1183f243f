/*
 * Keeps the application context given to init and creates the DeviceQuirks singleton at that
 * moment. getContext returns null until init runs. log forwards to CameraLogger.
 */
package com.torbelio.cameraview.config;

import android.content.Context;

import com.torbelio.cameraview.DeviceQuirks;
import com.torbelio.cameraview.utils.CameraLogger;

/**
 * Library-wide setup done once by the application.
 */
public class CameraViewConfig {

    private static Context appContext;

    public static void init(Context context) {
        // Storing the application context instead of the one passed in avoids holding on to an
        // Activity.
        appContext = context.getApplicationContext();
        DeviceQuirks.get(appContext);
    }

    public static Context getContext() {
        return appContext;
    }

    public static void log(String tag, String message) {
        CameraLogger.log(tag, message);
    }
}
