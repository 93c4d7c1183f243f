/*
 * Thin static wrappers over SharedPreferences. Each getter returns the stored value or the given
 * default. Each put opens an editor, sets one key, saves it with commit, which writes before
 * returning, and then calls apply.
 */
package com.torbelio.library.utils;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PrefsUtil {

    /**
     * 获取SharedPrefernces int值的便捷方法。
     */
    public static int getInt(SharedPreferences settings, String key, int defaultValue) {
        return settings.getInt(key, defaultValue);
    }

    /**
     * 写入SharedPrefernces String值的便捷方法。
     */
    public static void putString(SharedPreferences settings, String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
        editor.apply();
    }

    /**
     * 获取SharedPrefernces String值的便捷方法。
     */
    public static String getString(SharedPreferences settings, String key, String defaultValue) {
        String temp = settings.getString(key, defaultValue);
        return temp;
    }

    /**
     * 获取SharedPrefernces Long值的便捷方法。
     */
    public static long getLong(SharedPreferences settings, String key, long defaultValue) {
        return settings.getLong(key, defaultValue);
    }

    /**
     * 获取SharedPrefernces float值的便捷方法。
     */
    public static float getFloat(SharedPreferences settings, String key, float defaultValue) {
        return settings.getFloat(key, defaultValue);
    }

    /**
     * 获取SharedPrefernces Boolean值的便捷方法。
     */
    public static boolean getBoolean(SharedPreferences settings, String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * 写入SharedPrefernces Boolean值的便捷方法。
     */
    public static void putBoolean(SharedPreferences settings, String key, boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
        editor.apply();
    }

    /**
     * 获取SharedPrefernces Set值的便捷方法。
     */
    public static Set<String> getStringSet(SharedPreferences settings, String key, Set<String> value) {
        // Callers should not modify the set SharedPreferences returns; they should copy it before
        // making changes.
        return settings.getStringSet(key, value);
    }

    public static Set<String> getStringSetOrEmpty(SharedPreferences settings, String key) {
        // A missing key yields a new empty HashSet instead of null.
        return settings.getStringSet(key, new HashSet<String>());
    }

    public static void putInt(SharedPreferences prefs, String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
        editor.apply();
    }

    public static void putLong(SharedPreferences prefs, String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
        editor.apply();
    }

    public static boolean containsKey(SharedPreferences p, String key) {
        // True when the key holds a value of any type.
        return p.contains(key);
    }

    public static void putStringSet(SharedPreferences p, String key, Set<String> value) {
        SharedPreferences.Editor editor = p.edit();
        editor.putStringSet(key, value);
        editor.commit();
        editor.apply();
    }
}
