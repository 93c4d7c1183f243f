package com.torbelio.common.crash;

import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.torbelio.common.utils.AppUtils;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

/**
 * Static facade over Bugly's CrashReport and BuglyLog. userId is read once and then reused by
 * every later init call.
 */
public class CrashReporter {
    private static String userId;

    /**
     * enum for three crash type
     */
    public enum CrashType {
        javaCrash, anrCrash, nativeCrash
    }

    /**
     * custom Bugly user strategy
     */
    public static class CrashUserStrategy extends CrashReport.UserStrategy {

        public CrashUserStrategy(Context context) {
            super(context);
        }

    }

    /**
     * Log error to crash report system
     *
     * @param tag
     * @param content
     */
    public static void logError(String tag, String content) {
        BuglyLog.e(tag, content);
    }

    /**
     * Log info to crash report system
     *
     * @param tag
     * @param content
     */
    public static void logInfo(String tag, String content) {
        BuglyLog.i(tag, content);
    }

    /**
     * Log Verbose to crash report system
     *
     * @param tag
     * @param content
     */
    public static void logVerbose(String tag, String content) {
        BuglyLog.v(tag, content);
    }

    /**
     * Log Warn to crash report system
     *
     * @param tag
     * @param content
     */
    public static void logWarn(String tag, String content) {
        BuglyLog.w(tag, content);
    }

    /**
     * Log debug to crash report system
     *
     * @param tag
     * @param content
     */
    public static void logDebug(String tag, String content) {
        BuglyLog.d(tag, content);
    }

    /**
     * Put a customized key-value to crash report system
     *
     * @param context
     * @param key
     * @param value
     */
    public static void putUserData(Context context, String key, String value) {
        CrashReport.putUserData(context, key, value);
    }

    /**
     * Set current scene of your app
     *
     * @param context
     * @param sceneId
     */
    public static void setSceneTag(Context context, int sceneId) {
        CrashReport.setUserSceneTag(context, sceneId);
    }

    /**
     * Mark the current device as a development device or not
     *
     * @param isDevelopment true if this is a beta device, false is a release device
     */
    public static void setDevelopmentDevice(Context context, boolean isDevelopment) {
        CrashReport.setIsDevelopmentDevice(context, isDevelopment);
    }

    /**
     * Trigger a test crash of the given type
     *
     * @param crashType
     */
    public static void testCrash(CrashType crashType) {
        // Each branch deliberately crashes or hangs the app through Bugly, so the reporting path
        // can be checked end to end.
        switch (crashType) {
            case javaCrash:
                CrashReport.testJavaCrash();
                break;
            case nativeCrash:
                CrashReport.testNativeCrash();
                break;
            case anrCrash:
                CrashReport.testANRCrash();
                break;
            default:
                break;
        }
    }

    /**
     * Initialise crash reporting with the default strategy
     *
     * @param applicationContext
     */
    public static void init(Application applicationContext) {
        // Passing null for both the app id and the strategy makes the full init build a default
        // strategy and use the overload without an app id.
        init(applicationContext, null, null, false);
    }

    public static void init(Application applicationContext, CrashUserStrategy crashStrategy) {
        init(applicationContext, null, crashStrategy, false);
    }

    /**
     * Initialise crash reporting with the given app id
     *
     * @param applicationContext
     */
    public static void init(Application applicationContext, String appId, boolean isDebugBuild) {
        init(applicationContext, appId, null, isDebugBuild);
    }

    /**
     * Initialise crash reporting; only the main process uploads reports
     *
     * @param applicationContext
     */
    public static void init(Application applicationContext, String appId, CrashUserStrategy crashStrategy, boolean isDebugBuild) {
        // check the current process is or not is main process
        String packageName = applicationContext.getPackageName();
        // Only the process whose name equals the package name uploads. Secondary processes carry a
        // ":suffix" and fail the comparison.
        String processName = readProcessName(Process.myPid());
        // If the name cannot be read, the process counts as the main one, so reports are still
        // uploaded.
        boolean uploadProcess = (processName == null || processName.equals(packageName));
        // A strategy supplied by the caller is modified in place, and its upload-process flag is
        // always overwritten.
        if (null == crashStrategy) {
            crashStrategy = new CrashUserStrategy(applicationContext);
        }
        crashStrategy.setUploadProcess(uploadProcess);
        // Without an app id, the overload that takes no debug flag is used, so isDebugBuild has no
        // effect here.
        if (appId == null) {
            CrashReport.initCrashReport(applicationContext, crashStrategy);
        } else {
            CrashReport.initCrashReport(applicationContext, appId, isDebugBuild, crashStrategy);
        }
        // Only the first init fetches the id. Later calls reuse the cached value, even with a
        // different context.
        if (null == userId) {
            userId = AppUtils.getFeedbackCode(applicationContext);
        }
        CrashReport.setUserId(userId);
    }

    /**
     * bugly callback
     */
    public static abstract class CrashHandleCallbackImpl extends CrashReport.CrashHandleCallback {

        /**
         * Both hooks are synchronized on the callback instance and only delegate to the base
         * class. A subclass that overrides them must add synchronized itself to keep it.
         */
        @Override
        public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
        }

        @Override
        public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return super.onCrashHandleStart2GetExtraDatas(crashType, errorType, errorMessage, errorStack);
        }
    }

    /**
     * Report exception to crash report system
     *
     * @param code
     * @param message
     */
    public static void reportException(int code, String message) {
        StringBuilder sb = new StringBuilder();
        // Firmware versions from device slots 0 and 1 are prefixed to the message. With code
        // 100701, firmware "A" and "B", and message "m", the text is
        // "100701:firmwareVersion(A,B)-m".
        if (SwissDeviceManager.getInstance().isConnected()) {
            sb.append("firmwareVersion(");
            if (SwissDeviceManager.getInstance().isDeviceConnected(0)) {
                sb.append(SwissDeviceManager.getInstance().getDeviceInfo(0).getFirmwareVersion());
            }
            if (SwissDeviceManager.getInstance().isDeviceConnected(1)) {
                sb.append("," + SwissDeviceManager.getInstance().getDeviceInfo(1).getFirmwareVersion());
            }
            sb.append(")-");
        }
        // The exception is created here, so its stack trace points at this method rather than at
        // the original failure.
        CrashReport.postCatchedException(new Exception(code + ":" + sb.toString() + message));
    }

    /**
     * Report exception to crash report system
     *
     * @param code
     * @param content
     * @param e
     */
    public static void reportException(int code, String content, Exception e) {
        // A null exception still leaves the dash, giving "content-".
        reportException(code, content + "-" + (e != null ? e.toString() : ""));
    }

    /**
     * get app current running process name
     *
     * @param pid
     * @return
     */
    private static String readProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // cmdline ends in NUL padding. trim() removes every char up to a space, NUL included.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String packageName = reader.readLine();
            if (!TextUtils.isEmpty(packageName)) {
                packageName = packageName.trim();
            }
            return packageName;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
