// Stand-in for Tencent Bugly's CrashReport (crash reporting cloud service, not available here).
// Nothing is uploaded: each call is written to the Android log and caught exceptions are kept in memory.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CrashReport {
    private static final String TAG = "CrashReport";
    private static final List<Throwable> posted = new ArrayList<>();

    public static class UserStrategy {
        private boolean uploadProcess = true;

        public UserStrategy(Context context) {
        }

        public void setUploadProcess(boolean uploadProcess) {
            this.uploadProcess = uploadProcess;
        }

        public boolean isUploadProcess() {
            return uploadProcess;
        }
    }

    public static class CrashHandleCallback {
        public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }

        public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }

    /**
     * Bugly starts catching and uploading crashes here, but this stub only writes a log line, so
     * no crash is captured or reported.
     */
    public static void initCrashReport(Context context, UserStrategy strategy) {
        Log.i(TAG, "initCrashReport upload=" + (strategy != null && strategy.isUploadProcess()));
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        Log.i(TAG, "initCrashReport appId=" + appId + " debug=" + isDebug + " upload=" + (strategy != null && strategy.isUploadProcess()));
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public static void putUserData(Context context, String key, String value) {
        Log.i(TAG, "putUserData " + key + "=" + value);
    }

    public static void setUserSceneTag(Context context, int sceneId) {
        Log.i(TAG, "setUserSceneTag " + sceneId);
    }

    public static void setIsDevelopmentDevice(Context context, boolean isDevelopment) {
        Log.i(TAG, "setIsDevelopmentDevice " + isDevelopment);
    }

    public static void postCatchedException(Throwable t) {
        Log.w(TAG, "postCatchedException " + t);
        synchronized (posted) {
            posted.add(t);
        }
    }

    /** The exceptions posted so far (newest last). */
    public static List<Throwable> getPostedExceptions() {
        synchronized (posted) {
            return new ArrayList<>(posted);
        }
    }

    public static void testJavaCrash() {
        throw new RuntimeException("test Java crash");
    }

    /**
     * Bugly causes a real native crash here, but this stub only logs a warning and the process
     * keeps running.
     */
    public static void testNativeCrash() {
        Log.w(TAG, "testNativeCrash: no native part in this stand-in");
    }

    public static void testANRCrash() {
        Log.w(TAG, "testANRCrash: no ANR simulated in this stand-in");
    }
}
