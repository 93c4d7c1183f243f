/*
 * Provides static getters and setters over PreferenceUtils for the teleprompter settings; each key
 * is PREFIX joined to a setting name with no separator, e.g. "teleprompterspeed".
 */
package com.torbelio.tele;

import com.torbelio.voice.recording.PreferenceUtils;

public class TelePromptPrefs {
    // 提词器配置参数

    private static final String PREFIX = "teleprompter";

    // 提词器的速度
    private static final String SPEED = "speed";
    // 提词器的文字透明度
    private static final String TRANSPARENCY = "transparency";
    // 提词器的文字颜色
    private static final String TEXT_COLOR = "textColor";
    // 提词器的文字大小
    private static final String TEXT_SIZE = "textSize";
    // 提词器是否创建文件
    private static final String CREATE_FILE = "createFile";
    // 提词器选中的文件路径
    private static final String PATH = "path";

    public static int getSpeed() {
        // Speed, transparency and text size all default to 50 when nothing has been saved.
        return PreferenceUtils.getDefaultInt(PREFIX + SPEED, 50);
    }

    public static void setSpeed(int value) {
        PreferenceUtils.putDefaultInt(PREFIX + SPEED, value);
    }

    public static int getTransparency() {
        return PreferenceUtils.getDefaultInt(PREFIX + TRANSPARENCY, 50);
    }

    public static void setTransparency(int value) {
        PreferenceUtils.putDefaultInt(PREFIX + TRANSPARENCY, value);
    }

    public static String getTextColor() {
        // Falls back to "#FFFFFF", the last entry of ColorPickerAdapter.COLORS, so that swatch is
        // marked as selected before any colour is chosen.
        return PreferenceUtils.getDefaultStringWithFallback(PREFIX + TEXT_COLOR, "#FFFFFF");
    }

    public static void setTextColor(String value) {
        PreferenceUtils.putDefaultString(PREFIX + TEXT_COLOR, value);
    }

    public static int getTextSize() {
        return PreferenceUtils.getDefaultInt(PREFIX + TEXT_SIZE, 50);
    }

    public static void setTextSize(int size) {
        PreferenceUtils.putDefaultInt(PREFIX + TEXT_SIZE, size);
    }

    public static boolean isCreateFile() {
        // Defaults to true when nothing has been saved.
        return PreferenceUtils.getDefaultBoolean(PREFIX + CREATE_FILE, true);
    }

    public static void setCreateFile(boolean create) {
        PreferenceUtils.putDefaultBoolean(PREFIX + CREATE_FILE, create);
    }

    public static String getPath() {
        // An empty path means no file is selected; LineListAdapter saves "" when the selected row
        // is tapped again.
        return PreferenceUtils.getDefaultStringWithFallback(PREFIX + PATH, "");
    }

    public static void setPath(String path) {
        PreferenceUtils.putDefaultString(PREFIX + PATH, path);
    }

}
