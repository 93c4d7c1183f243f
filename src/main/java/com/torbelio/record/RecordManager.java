/*
 * Static holder for the application context and the recording switch shared with SwissRecorder.
 * init must run first: it stores the application context, which getContext, getExternalStorageDir
 * and getRecordDirs read later, and passes it to SwissRecorder.init. setEnabled keeps the local
 * flag and the recorder's flag in step.
 */
package com.torbelio.record;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.torbelio.common.crash.CrashReporter;
import com.solvifen.swiss.core.SwissRecorder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class RecordManager {
    public static String recordName = "demoRecord";
    private static Context appContext;
    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        RecordManager.enabled = enabled;
        SwissRecorder.setEnabled(enabled);
    }

    /**
     * Gets the path by reflectively invoking a static getStorageLocation method, then creates the
     * folder if it is absent. A failed lookup, an empty path or a failed mkdirs is reported with
     * its code and yields an empty string, never null.
     */
    public static String getStoragePath() {
        String filePath = null;
        try {
            Method method_getStorageLocation = Class.forName("com.torbelio.library.utils.ParamterUtils").getMethod("getStorageLocation");
            filePath = (String) method_getStorageLocation.invoke(null);
        } catch (Exception e) {
            CrashReporter.reportException(190101, "路径为空");
            e.printStackTrace();
        }
        boolean isSuccess = true;
        //首次运行文件夹不存在
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (!file.exists()) {
                isSuccess = file.mkdirs();
            }
        }

        if (TextUtils.isEmpty(filePath) || !isSuccess) {
            CrashReporter.reportException(190102, "创建目录失败");
            return "";
        }

        return filePath;
    }

    // 该方法在4.4 及以下的版本中不能正常使用
    public static File getExternalStorageDir() {
        // If primary external storage is removable, its root is returned. Otherwise it returns the
        // first app-specific external files folder on removable storage, or null if there is none
        // or anything throws.
        if (Environment.isExternalStorageRemovable()) {
            return Environment.getExternalStorageDirectory();
        }

        try {
            File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(appContext, null);
            for (File file : externalFilesDirs) {
                // For example, "/storage/sdcard1/Android/data/com.xxx.xxx/files"
                if (file != null && Environment.isExternalStorageRemovable(file)) {
                    return file;
                }
            }
        } catch (Exception e) {}
        return null;
    }
    
    public static Context getContext() {
        // Throws until init has stored a context.
        if(appContext == null) {
            throw new IllegalStateException("Record not init");
        }
        return appContext;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void init(Context context, String appId, String appKey) {
        appContext = context.getApplicationContext();
        SwissRecorder.init(appContext, appId, appKey);
    }

    public static void setRecordName(String name) {
        recordName = name;
    }

    public static String[] getRecordDirs() {
        LinkedList<String> recordDirs = new LinkedList<>();
        recordDirs.add(appContext.getExternalFilesDir("SmartMike+").getPath());
        return recordDirs.toArray(new String[]{});
    }
}
