package com.solvifen.swiss.sdk;

import android.content.Context;

import com.solvifen.swiss.sdk.connection.BluetoothDeviceManager;

/**
 * The initialised SDK: the application context, the app's id and key, and the one Bluetooth
 * device manager. Null until SwissRecorder.init has run; each init starts a new one.
 */
public final class SDKHelper {
    private static volatile SDKHelper instance;
    private static volatile boolean enabled = true;
    private final Context context;
    private final String appId;
    private final String appKey;
    private final BluetoothDeviceManager controller = new BluetoothDeviceManager();

    private SDKHelper(Context context, String appId, String appKey) {
        this.context = context;
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * Starts the SDK afresh (with its own device manager) for this application context.
     */
    public static synchronized SDKHelper init(Context context, String appId, String appKey) {
        instance = new SDKHelper(context.getApplicationContext(), appId, appKey);
        return instance;
    }

    public static SDKHelper getInstance() {
        return instance;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        SDKHelper.enabled = enabled;
    }

    public static Context getContext() {
        SDKHelper helper = instance;
        return helper == null ? null : helper.context;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public BluetoothDeviceManager getController() {
        return controller;
    }
}
