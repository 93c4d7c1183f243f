package com.torbelio.wifi.ws.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.torbelio.voice.mobile.base.api.ApiApplication;

import java.util.Locale;

/**
 * Network, storage and service checks for the Wi-Fi transfer screens, on the app context.
 */
public class CommonUtil {

    private static CommonUtil singleton;

    public static synchronized CommonUtil getSingleton() {
        if (singleton == null) {
            singleton = new CommonUtil();
        }
        return singleton;
    }

    /** Read on each call, so the checks follow the running application. */
    private static Context context() {
        return ApiApplication.getApplication();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The phone's IPv4 address on Wi-Fi as a.b.c.d, or null when Wi-Fi has none. */
    public String getLocalIpAddress() {
        WifiManager wm = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            return null;
        }
        // WifiInfo keeps the address little-endian: the low byte is the first number.
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF, (ip >> 24) & 0xFF);
    }

    /** Whether a service of this app with that class name is running. */
    public boolean isServiceRunning(String className) {
        ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
