/*
 * Reads and writes SharedPreferences through static helpers that take a file name, with putDefault
 * and getDefault variants bound to DEFAULT_SP_NAME. Every access opens the file in
 * MODE_MULTI_PROCESS using ApiUtils.getAppContext(). Each write builds an Editor, changes, removes
 * or clears keys, and hands it to EditorCompat.applyEditor. That method applies asynchronously
 * when Editor.apply exists and commits synchronously otherwise. String arrays are stored as one
 * comma-joined string and split on read.
 */
package com.torbelio.voice.recording;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torbelio.voice.mobile.base.ApiUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 操作SharedPreferences的工具类
 */
public class PreferenceUtils {
    /**
     * File used by the putDefault and getDefault helpers and by saveStringArray and
     * getStringArray.
     */
    private static final String DEFAULT_SP_NAME = "sp_umic_default";

    /**
     * 将字符串数组以逗号拼接后保存
     */
    public static void saveStringArray(String key, String[] values) {
        Context context = ApiUtils.getAppContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(DEFAULT_SP_NAME, Context.MODE_MULTI_PROCESS).edit();
        // A null or empty array writes nothing, so the previous value stays. Each value is
        // followed by a comma, e.g. {"a", "b"} is stored as "a,b,"; values must not contain
        // commas, or they split apart on read.
        if (values != null && values.length>0) {
            String string = "";
            for (String value : values) {
                string += value;
                string += ",";
            }
            editor.putString(key, string);
            EditorCompat.applyEditor(editor);
        }
    }

    public static void putDefaultBoolean(String key, boolean value) {
        putBoolean(DEFAULT_SP_NAME, key, value);
    }

    public static void removeKey(String prefName, String key) {
        Context context = ApiUtils.getAppContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS).edit();
        editor.remove(key);
        EditorCompat.applyEditor(editor);

    }

    public static void putDefaultString(String key, String value) {
        putString(DEFAULT_SP_NAME, key, value);
    }

    public static void putDefaultInt(String key, int value) {
        putInt(DEFAULT_SP_NAME, key, value);
    }

    public static String[] getStringArray(String key) {
        Context context = ApiUtils.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences(DEFAULT_SP_NAME, Context.MODE_MULTI_PROCESS);
        String values = preferences.getString(key,"");
        // Stripping commas catches both a missing key and a value made only of separators, e.g.
        // ",,", and both return null. split drops trailing empty strings, so "a,b," yields {"a",
        // "b"}, while an empty value in the middle, as in "a,,b,", stays as "".
        String empty = values.replaceAll(",","");
        if (TextUtils.isEmpty(empty)) {
            return null;
        }
        return values.split(",");
    }

    public static void putDefaultLong(String key, long value) {
        putLong(DEFAULT_SP_NAME, key, value);
    }


    public static void putString(String prefName, String key, String value) {
        Context context = ApiUtils.getAppContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS).edit();
        editor.putString(key, value);
        EditorCompat.applyEditor(editor);
    }

    public static Map<String, ?> getAll2(String prefName) {
        Context context = ApiUtils.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        return preferences.getAll();
    }

    public static void putInt(String prefName, String key, int value) {
        Context context = ApiUtils.getAppContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS).edit();
        editor.putInt(key, value);
        EditorCompat.applyEditor(editor);
    }

    public static String getString3(String prefName, String key, String defValue) {
        Context context = ApiUtils.getAppContext();
        // A null or empty default becomes "", so a missing key never yields null from here.
        defValue = TextUtils.isEmpty(defValue) ? "" : defValue;
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(key, defValue);
    }

    public static boolean getBoolean2(String prefName, String key, boolean defValue) {
        Context context = ApiUtils.getAppContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean(key, defValue);
    }

    public static void putLong(String prefName, String key, long value) {
        Context context = ApiUtils.getAppContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS).edit();
        editor.putLong(key, value);
        EditorCompat.applyEditor(editor);
    }

    public static int getInt2(String prefName, String key, int defValue) {
        Context context = ApiUtils.getAppContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getInt(key, defValue);
    }

    public static long getLong2(String prefName, String key, long defValue) {
        Context context = ApiUtils.getAppContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getLong(key, defValue);
    }

    public static void putBoolean(String prefName, String key, boolean value) {
        Context context = ApiUtils.getAppContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean(key, value);
        EditorCompat.applyEditor(editor);
    }

    public static boolean getDefaultBoolean(String key, boolean defValue) {
        return getBoolean2(DEFAULT_SP_NAME, key, defValue);
    }

    public static int getDefaultInt(String key, int defValue) {
        return getInt2(DEFAULT_SP_NAME, key, defValue);
    }

    public static long getDefaultLong(String key, long defValue) {
        return getLong2(DEFAULT_SP_NAME, key, defValue);
    }

    /**
     * Removes every key of the named file.
     */
    public static void clearFile(String prefName) {
        Context context = ApiUtils.getAppContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS).edit();
        editor.clear();
        EditorCompat.applyEditor(editor);
    }

    public static String getDefaultString(String key) {
        return getString3(DEFAULT_SP_NAME, key, "");
    }

    /**
     * Unlike getDefaultString, this uses the caller's fallback, though an empty one still becomes
     * "".
     */
    public static String getDefaultStringWithFallback(String key, String defaultValue) {
        return getString3(DEFAULT_SP_NAME, key, defaultValue);
    }

    public static boolean contains2(String prefName, String key) {
        Context context = ApiUtils.getAppContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        return sharedPreferences.contains(key);
    }

    /**
     * Decides once per process between apply and commit: the Method is found by reflection at
     * class initialization and cached.
     */
    private static class EditorCompat {
        private static final Method APPLY_METHOD = loadApplyMethod();

        public static void applyEditor(SharedPreferences.Editor editor) {
            try {
                if (APPLY_METHOD != null) {
                    // (Object[]) null invokes the no-argument apply; on success the method returns
                    // here, so commit is not also called.
                    APPLY_METHOD.invoke(editor, (Object[]) null);
                    return;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // Reached when apply is unavailable or its reflective call failed; commit writes
            // synchronously on the calling thread.
            editor.commit();
        }

        private static Method loadApplyMethod() {
            try {
                Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
                return cls.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                // With no apply method the Editor only offers commit, which applyEditor then uses.
                return null;
            }
        }

    }


}
