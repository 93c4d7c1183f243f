package com.torbelio.wifi.ws.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.torbelio.library.utils.AppNetUtil;
import com.torbelio.voice.mobile.base.api.ApiApplication;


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
        String ip = AppNetUtil.getIpAddress2(context());
        return "0.0.0.0".equals(ip) ? null : ip;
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
