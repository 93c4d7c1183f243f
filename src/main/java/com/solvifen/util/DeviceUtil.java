/*
 * Static helpers that query the Android device and this app: the package version, the music-stream
 * volume as a percentage, process and top-activity checks, model and OS release strings,
 * television UI mode, navigation-bar presence and the wlan0 hardware address. No method keeps
 * state or calls another. getVolumePercent, setVolumePercent and isTelevision take their system
 * service from RecordManager.getContext() instead of a Context argument, so that context must
 * exist before they are called. The volume getter and setter both use the music stream, so a
 * percentage read by one can be passed back to the other.
 */
package com.solvifen.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;

import com.torbelio.record.RecordManager;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class DeviceUtil {
    // 获取版本号名称
    public static String getVersionName(Context context) {
        // Stays an empty string when the package lookup throws, so callers get "" rather than an
        // exception.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            return versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getVolumePercent() {
        AudioManager audioMgr = (AudioManager) RecordManager.getContext().getSystemService(Context.AUDIO_SERVICE);
        int vIndex = 0;
        int vMax = 0;
        int vPercent = 0;
        vMax = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        vIndex = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Integer division truncates, so index 7 of a maximum of 15 gives 700 / 15 = 46.
        vPercent = (vIndex * 100 / vMax);
        return vPercent;
    }

    /**
     * Finds this app's process by matching the process name to the package name; returns false
     * when no running process matches.
     */
    public static boolean isAppInForeground(Context context) {
        android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (android.app.ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                return appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static boolean isTelevision() {
        UiModeManager uiModeManager = (UiModeManager) RecordManager.getContext().getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Compares, ignoring case, this activity's class name with the class of the top activity in
     * the single most recent task that getRunningTasks(1) returns.
     */
    public static boolean isTopActivity(Activity activity) {
        ActivityManager mActivityManager = (ActivityManager) activity.getSystemService("activity");
        String cmpNameTemp;
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = mActivityManager.getRunningTasks(1);
        cmpNameTemp = runningTaskInfos.get(0).topActivity.getClassName();
        return activity.getComponentName().getClassName().equalsIgnoreCase(cmpNameTemp);
    }

    /**
     * Starts from the framework's config_showNavigationBar boolean resource, then lets the
     * qemu.hw.mainkeys system property override it: "1" forces false, "0" forces true, and any
     * other value keeps the resource result.
     */
    public static boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            // SystemProperties is not public API, so it is reached by reflection; if any step
            // throws, the exception is swallowed and the resource value is returned unchanged.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Walks every network interface and formats each non-empty hardware address, but keeps only
     * the one whose interface is named wlan0; returns null when there is no such interface or
     * enumeration throws SocketException.
     */
    public static String getMacAddress() {
        String macSerial = null;
        try {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface
                    .getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
                NetworkInterface networkInterface = interfaces.nextElement();
                String interfaceName = networkInterface.getName();
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder buf = new StringBuilder();
                for (byte b : mac) {
                    // %02X writes each byte as two uppercase hex digits, with a negative byte such
                    // as -1 becoming FF, followed by a colon.
                    buf.append(String.format("%02X:", b));
                }
                // Drops the trailing colon, so six bytes give a form like 01:23:45:67:89:AB.
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                String macAddress = buf.toString();
                if (interfaceName.equals("wlan0")) {
                    macSerial = macAddress;
                    LogUtils.debug("mac", " interfaceName =" + interfaceName
                            + ", mac=" + macAddress);
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return macSerial;
    }

    //target volume, is int percent
    public static void setVolumePercent(int vPercent) {
        AudioManager audioMgr = (AudioManager) RecordManager.getContext().getSystemService(Context.AUDIO_SERVICE);
        int vMax = 0;
        vMax = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The percentage is applied to the stream maximum in integer arithmetic before the cast,
        // so 50 percent of 15 computes 750 / 100 = 7.
        int volume = (int) ((vMax * vPercent) / 100 + 0.5);
        // Flags of 0 set the index without showing the system volume UI or playing a sound.
        audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

}
