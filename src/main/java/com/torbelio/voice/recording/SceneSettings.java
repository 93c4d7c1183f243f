/*
 * Resolves which preferences file holds the current scene's settings. Each device name has a
 * stored scene mode, FIRST_MODE by default, in one scene-selection file; mode and device name then
 * pick one of four per-device list files. The device name is read from the device manager on each
 * call, so getSceneInt, putSceneInt and the system-volume methods follow mode and device changes
 * at once.
 */
package com.torbelio.voice.recording;

import android.content.Context;
import android.content.SharedPreferences;

import app.peldetia.preset.PeldetiaPresetUtil;
import com.torbelio.library.utils.PrefsUtil;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.config.AppConfig;
import com.solvifen.util.DeviceUtil;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.core.model.SwitchState;

public class SceneSettings {
    private static final String TAG = "SenceSetUtil";
    private static SharedPreferences cachedPrefs;

    public static String getSceneMode(String deviceName) {
        // Keyed by device name, so each device keeps its own mode; an unknown name still gets
        // FIRST_MODE.
        return PrefsUtil.getString(getSceneSharedPreferences(), deviceName, AppConfig.SceneMode.FIRST_MODE.toString());
    }

    private static String getCurrentPrefsName() {
        String deviceName = getCurrentDeviceName();
        String sceneMode = getSceneMode(deviceName);
        // A mode matching none of the four values, or a device name outside the five known ones,
        // yields an empty file name.
        return sceneMode.equals(AppConfig.SceneMode.FIRST_MODE.toString()) ? getFirstListName(deviceName) :
                sceneMode.equals(AppConfig.SceneMode.SECOND_MODE.toString()) ? getSecondListName(deviceName) :
                        sceneMode.equals(AppConfig.SceneMode.THIRD_MODE.toString()) ? getThirdListName(deviceName) :
                                sceneMode.equals(AppConfig.SceneMode.FOURTH_MODE.toString()) ? getFourthListName(deviceName) : "";
    }

    public static SharedPreferences getCurrentPreferences() {
        // Opened on each call, so switching mode or device changes which file later reads and
        // writes use.
        return ApiUtils.getAppContext().getSharedPreferences(getCurrentPrefsName(), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferencesFor(String deviceName) {
        // Always the fourth list, whatever mode the device has stored.
        return ApiUtils.getAppContext().getSharedPreferences(getFourthListName(deviceName),
                Context.MODE_PRIVATE);
    }

    private static SharedPreferences getSceneSharedPreferences() {
        // Cached on first use, since the selection file's name is fixed.
        if (cachedPrefs == null) {
            cachedPrefs = ApiUtils.getAppContext().getSharedPreferences("peldetia_current_scene_select",
                    Context.MODE_PRIVATE);
        }
        return cachedPrefs;
    }

    public static SharedPreferences getSecondListPreferences(String deviceName) {
        // 0 is the value of Context.MODE_PRIVATE.
        return ApiUtils.getAppContext().getSharedPreferences(getSecondListName(deviceName), 0);
    }

    public static void applySceneSettings() {
        // Order: the preset for the current mode, then the saved switch settings, then the effect
        // switch, open only when the stored state equals STATE_OPEN.
        PeldetiaPresetUtil.applyMode(getCurrentSceneMode());
        SwitchSettings.apply(SwitchSettings.getSaved());
        int state = SwitchSettings.getState();
        SwissDeviceManager.getInstance()
                .setEffectSwitch(state == AppConfig.STATE_OPEN ? SwitchState.OPEN : SwitchState.CLOSE);
    }

    public static SharedPreferences getThirdListPreferences(String deviceName) {
        return ApiUtils.getAppContext().getSharedPreferences(getThirdListName(deviceName), 0);
    }

    public static String getThirdListName(String deviceName) {
        return "Sabine PELDETIA".equals(deviceName) == true ? "peldetia_sence_third_list" :
                "Sabine PELDETIA Pro".equals(deviceName) == true ? "peldetia_pro_sence_third_list" :
                        "Sabine SMIC".equals(deviceName) == true ? "smic_sence_third_list" :
                                "Sabine SOLO".equals(deviceName) == true ? "akmic_sence_third_list" :
                                        "SmartMike+".equals(deviceName) == true ? "mike_sence_third_list" : "";
    }

    /**
     * True only when the device's stored mode is FOURTH_MODE and the device is one of the two
     * PELDETIA models.
     */
    public static boolean isFourthModeSupported(String deviceName) {
        String sceneMode = getSceneMode(deviceName);
        if (AppConfig.SceneMode.FOURTH_MODE.toString().equals(sceneMode) &&
                ("Sabine PELDETIA Pro".equals(deviceName)
                        | "Sabine PELDETIA".equals(deviceName))) {
            return true;
        }
        return false;
    }

    public static void setCurrentSceneMode(String sceneMode) {
        // Stored against whichever device is connected now.
        putSceneMode(getCurrentDeviceName(), sceneMode);
    }

    public static String getCurrentSceneMode() {
        return getSceneMode(getCurrentDeviceName());
    }

    public static String getFirstListName(String deviceName) {
        return "Sabine PELDETIA".equals(deviceName) == true ? "peldetia_sence_first_list" :
                "Sabine PELDETIA Pro".equals(deviceName) == true ? "peldetia_pro_sence_first_list" :
                        "Sabine SMIC".equals(deviceName) == true ? "smic_sence_first_list" :
                                "Sabine SOLO".equals(deviceName) == true ? "kmic_sence_first_list" :
                                        "SmartMike+".equals(deviceName) == true ? "mike_sence_first_list" : "";
    }

    public static String getCurrentDeviceName() {
        // Read from the device manager every time, with no caching.
        return SwissDeviceManager.getInstance().getDeviceInfo().getName();
    }

    public static void restoreSysVoice() {
        // Defaults to the current volume, so a missing key sets the volume to what it already is;
        // negative stored values are skipped.
        int sysVoice = PrefsUtil.getInt(getCurrentPreferences(), "sys_voice", DeviceUtil.getVolumePercent());
        if (sysVoice >= 0) {
            DeviceUtil.setVolumePercent(sysVoice);
        }
    }

    public static void saveSysVoice() {
        // Saved in the current scene file, so each device and mode keeps its own value.
        PrefsUtil.putInt(getCurrentPreferences(), "sys_voice", DeviceUtil.getVolumePercent());
    }

    private static void putSceneMode(String deviceName, String sceneMode) {
        PrefsUtil.putString(getSceneSharedPreferences(), deviceName, sceneMode);
    }

    public static int getSceneInt(String key, int defaultValue) {
        return PrefsUtil.getInt(getCurrentPreferences(), key, defaultValue);
    }

    public static String getFourthListName(String deviceName) {
        return "Sabine PELDETIA".equals(deviceName) == true ? "peldetia_sence_fourth_list" :
                "Sabine PELDETIA Pro".equals(deviceName) == true ? "peldetia_pro_sence_fourth_list" :
                        "Sabine SMIC".equals(deviceName) == true ? "smic_sence_fourth_list" :
                                "Sabine SOLO".equals(deviceName) == true ? "kmic_sence_fourth_list" :
                                        "SmartMike+".equals(deviceName) == true ? "mike_sence_fourth_list" : "";
    }

    public static String getSecondListName(String deviceName) {
        return "Sabine PELDETIA".equals(deviceName) == true ? "peldetia_sence_second_list" :
                "Sabine PELDETIA Pro".equals(deviceName) == true ? "peldetia_pro_sence_second_list" :
                        "Sabine SMIC".equals(deviceName) == true ? "smic_sence_second_list" :
                                "Sabine SOLO".equals(deviceName) == true ? "kmic_sence_second_list" :
                                        "SmartMike+".equals(deviceName) == true ? "mike_sence_second_list" : "";
    }

    public static SharedPreferences getFirstListPreferences(String deviceName) {
        return ApiUtils.getAppContext().getSharedPreferences(getFirstListName(deviceName), 0);
    }

    public static void putSceneInt(String key, int value) {
        PrefsUtil.putInt(getCurrentPreferences(), key, value);
    }
}
