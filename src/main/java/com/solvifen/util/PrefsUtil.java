/*
 * Wraps SharedPreferences with static getters and setters for booleans, strings, ints, longs and
 * comma-joined string arrays. The overloads that take only a key delegate to the preferenceName
 * overloads with DEFAULT_PREFS_NAME. Reads and writes open the named file through
 * RecordManager.getContext() in MODE_MULTI_PROCESS, except getAll, which uses the Context passed
 * to it. Each write builds a fresh editor and hands it to EditorCompat.apply, which calls
 * Editor.apply when reflection finds it and falls back to commit otherwise.
 */
package com.solvifen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torbelio.record.RecordManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * SharedPreferences工具
 */
public class PrefsUtil {
    /**
     * The concatenation yields the literal file name "context, SP_UMIC_DEFAULT"; the word context
     * is plain text here, not a Context object.
     */
    public static final String DEFAULT_PREFS_NAME = "context" + ", SP_UMIC_DEFAULT";

    public static boolean getBoolean(String key) {
        return getBoolean(DEFAULT_PREFS_NAME, key, false);
    }

    public static String getString(String key) {
        return getString(DEFAULT_PREFS_NAME, key, "");
    }

    public static void putString(String key, String value) {
        putString(DEFAULT_PREFS_NAME, key, value);
    }

    public static int getInt(String key, int defValue) {
        return getInt(DEFAULT_PREFS_NAME, key, defValue);
    }

    /** Another name AuthUtil uses for getString(key). */
    public static String getString5(String key) {
        return getString(key);
    }

    /**
     * Reverses putStringArray: returns null when the stored string is empty, missing or only
     * commas, otherwise splits on commas; String.split drops trailing empty strings, so a stored
     * "a,b," yields {"a", "b"}.
     */
    public static String[] getStringArray(String key) {
        String ret = getString(key);
        if (TextUtils.isEmpty(ret.replaceAll(",", ""))) {
            return null;
        }
        return ret.split(",");
    }

    public static void putInt(String key, int value) {
        putInt(DEFAULT_PREFS_NAME, key, value);
    }

    public static long getLong(String key, long defValue) {
        return getLong(DEFAULT_PREFS_NAME, key, defValue);
    }

    /**
     * Every element is followed by a comma, so {"a", "b"} is stored as "a,b,"; a null or empty
     * array writes nothing and leaves any earlier value under the key in place.
     */
    public static void putStringArray(String key, String[] values) {
        SharedPreferences.Editor editor = getEditor(DEFAULT_PREFS_NAME);
        String value = "";
        if (values != null && values.length > 0) {
            for (String temp : values) {
                value += temp + ",";
            }
            editor.putString(key, value);
            EditorCompat.apply(editor);
        }
    }

    public static void putLong(String key, long value) {
        putLong(DEFAULT_PREFS_NAME, key, value);
    }

    public static void putBoolean(String key, boolean value) {
        putBoolean(DEFAULT_PREFS_NAME, key, value);
    }

    /**
     * MODE_MULTI_PROCESS asks the framework to recheck the file on disk for changes made by other
     * processes whenever it is fetched.
     */
    private static SharedPreferences getPreferences(String preferenceName) {
        return RecordManager.getContext().getSharedPreferences(preferenceName, Context.MODE_MULTI_PROCESS);
    }

    private static SharedPreferences.Editor getEditor(String preferenceName) {
        SharedPreferences.Editor editor = getPreferences(preferenceName).edit();
        return editor;
    }

    // ---------getter----------
    public static boolean getBoolean(String preferenceName, String key, boolean defValue) {
        SharedPreferences preferences = getPreferences(preferenceName);
        return preferences.getBoolean(key, defValue);
    }

    public static String getString(String preferenceName, String key, String defValue) {
        // A null default is normalized to "" as well, so this overload returns "" rather than null
        // for a missing key.
        if (TextUtils.isEmpty(defValue)) {
            defValue = "";
        }
        SharedPreferences preferences = getPreferences(preferenceName);
        return preferences.getString(key, defValue);
    }

    public static int getInt(String preferenceName, String key, int defValue) {
        SharedPreferences preferences = getPreferences(preferenceName);
        return preferences.getInt(key, defValue);
    }

    public static long getLong(String preferenceName, String key, long defValue) {
        SharedPreferences preferences = getPreferences(preferenceName);
        return preferences.getLong(key, defValue);
    }

    // ---------setter----------
    public static void putBoolean(String preferenceName, String key, boolean value) {
        SharedPreferences.Editor editor = getEditor(preferenceName);
        editor.putBoolean(key, value);
        EditorCompat.apply(editor);
    }

    public static void putString(String preferenceName, String key, String value) {
        SharedPreferences.Editor editor = getEditor(preferenceName);
        editor.putString(key, value);
        EditorCompat.apply(editor);
    }

    public static void putInt(String preferenceName, String key, int value) {
        SharedPreferences.Editor editor = getEditor(preferenceName);
        editor.putInt(key, value);
        EditorCompat.apply(editor);
    }

    public static void putLong(String preferenceName, String key, long value) {
        SharedPreferences.Editor editor = getEditor(preferenceName);
        editor.putLong(key, value);
        EditorCompat.apply(editor);
    }

    public static Map<String, ?> getAll(Context context, String preferenceName) {
        return context.getSharedPreferences(preferenceName, Context.MODE_MULTI_PROCESS).getAll();
    }

    /**
     * Removes every key in the named file; like the other writes it goes through EditorCompat, so
     * the disk write is asynchronous when apply is found.
     */
    public static void clear(String preferenceName) {
        SharedPreferences.Editor editor = getEditor(preferenceName);
        editor.clear();
        EditorCompat.apply(editor);
    }

    public static void remove(String preferenceName, String key) {
        SharedPreferences.Editor editor = getEditor(preferenceName);
        editor.remove(key);
        EditorCompat.apply(editor);
    }

    public static boolean contains(String preferenceName, String key) {
        SharedPreferences sp = getPreferences(preferenceName);
        return sp.contains(key);
    }

    /**
     * <br>功能简述:apply与commit兼容类
     * <p>功能详细描述: :使用反射决定apply与commit使用apply，反之使用commit</p>
     */
    private static class EditorCompat {
        /**
         * Resolved once, when EditorCompat is first used; null means Editor has no apply method
         * and every write falls back to commit.
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
                return cls.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }
            return null;
        }

        /**
         * Invokes apply reflectively and returns; if the method is missing or the invocation
         * throws, the exception is printed and commit writes the changes synchronously instead, so
         * a write is attempted either way.
         */
        public static void apply(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            editor.commit();
        }

    }

}
