/*
 * Static facade that forwards SDK initialisation and the enabled flag unchanged to SDKHelper,
 * adding no state or checks of its own.
 */
package com.solvifen.swiss.core;

import android.content.Context;

import com.solvifen.swiss.sdk.SDKHelper;

/**
 * Entry point the app initialises the SDK through.
 */
public final class SwissRecorder {
    private SwissRecorder() {
    }

    public static void init(Context context, String appId, String appKey) {
        SDKHelper.init(context, appId, appKey);
    }

    public static void setEnabled(boolean enabled) {
        SDKHelper.setEnabled(enabled);
    }
}
