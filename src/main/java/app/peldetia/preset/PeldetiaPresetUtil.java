/*
 * Stores and applies per-device audio settings for four scene modes, numbered 0 to 3. Each mode's
 * values live in a SharedPreferences list chosen by device name, and defaultSettings supplies a
 * nine-entry array used when a key is missing. The apply methods merge stored values over those
 * defaults and push them to SwissDeviceManager through applySettings. The reset methods write the
 * defaults back into storage and push them too. loadSettings returns a separate seven-entry array
 * for the stored scene, and loadCurrentSettings first reapplies the current scene to the device.
 */
package app.peldetia.preset;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbelio.library.utils.PrefsUtil;
import com.torbelio.voice.config.AppConfig;
import com.torbelio.voice.recording.SceneSettings;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.solvifen.util.DeviceUtil;
import com.solvifen.util.LogUtils;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.core.model.NoiseLevel;
import com.solvifen.swiss.core.model.SwitchState;
import com.solvifen.swiss.core.enums.VoiceEffect;

public class PeldetiaPresetUtil {
    private static final String TAG = "PeldetiaSenceSetUtil";
    /**
     * Both defaults are the open state; DEFAULT_MIX simply reuses the AGC value.
     */
    public static final int DEFAULT_AGC = AppConfig.STATE_OPEN;
    public static final int DEFAULT_MIX = DEFAULT_AGC;

    /**
     * Pushes one scene's values to the device; noise level, monitor, mix and voice effect are sent
     * on every call, in that order.
     */
    public synchronized static void applySettings(int maxSet, int volume, int ansleval, int earMonitorValue, int isMixValue, int agcValue, VoiceEffect voiceEffect, int sysVoice) {
        SwissDeviceManager manager = SwissDeviceManager.getInstance();

        // Gain is sent only when agcValue is not the open value; with AGC open, the device gain is
        // left as it is.
        if (SwitchState.OPEN.getValue() != agcValue) {
            manager.setGain(volume); // 音量
        }
        manager.setMonitor(earMonitorValue); // 耳返
        manager.setNoiseLevel(NoiseLevel.fromValue(ansleval)); // 降噪
        // Any mix value other than the open value, including unexpected ones, is sent as CLOSE.
        manager.setMix(SwitchState.OPEN.getValue() == isMixValue ? SwitchState.OPEN : SwitchState.CLOSE); // MIX
        manager.setVoiceEffect(voiceEffect);
    }

    public static void applyMode(String currentSence) {
        // Names are compared with the enum constants' toString(); an unmatched name changes
        // nothing, and a null name throws because equals is called on it.
        if (currentSence.equals(AppConfig.SceneMode.FIRST_MODE.toString())) {
            applyFirstMode();
        } else if (currentSence.equals(AppConfig.SceneMode.SECOND_MODE.toString())) {
            applySecondMode();
        } else if(currentSence.equals(AppConfig.SceneMode.THIRD_MODE.toString())) {
            applyThirdMode();
        } else if(currentSence.equals(AppConfig.SceneMode.FOURTH_MODE.toString())) {
            applyFourthMode();
        }
    }

    public static void resetParameters(String currentSence) {
        // Same dispatch as applyMode, but each branch writes the mode's defaults into storage
        // before pushing them to the device.
        LogUtils.error("resetSenceParamter","currentSence = "+currentSence);
        if (currentSence.equals(AppConfig.SceneMode.FIRST_MODE.toString())) {
            resetFirstMode();
        } else if (currentSence.equals(AppConfig.SceneMode.SECOND_MODE.toString())) {
            resetSecondMode();
        } else if (currentSence.equals(AppConfig.SceneMode.THIRD_MODE.toString())) {
            resetThirdMode();
        } else if (currentSence.equals(AppConfig.SceneMode.FOURTH_MODE.toString())) {
            resetFourthMode();
        }
    }

    /**
     * Mode index 2 selects the third list, the third set of defaults and the SING_ALONG effects.
     */
    public static void applyThirdMode() {
        final String deviceName = SceneSettings.getCurrentDeviceName();
        SharedPreferences thirdSettings = SceneSettings.getThirdListPreferences(deviceName);
        int[] defValues = defaultSettings(deviceName, 2);
        applyPrefsToDevice(thirdSettings, defValues, 2);
    }

    public static int[] loadCurrentSettings() {
        final String currentSceneMode = SceneSettings.getCurrentSceneMode();
        // This step first pushes the current scene's stored values to the device, so
        // loadSettings below reads back the same values, including earlier user edits.
        applyMode(currentSceneMode);
        // The returned array uses the seven-entry layout of loadSettings, not the nine-entry
        // defaults layout.
        return loadSettings(SceneSettings.getCurrentDeviceName());
    }

    /**
     * Mode 0's defaults replace every stored value in the first list, discarding earlier edits.
     */
    public static void resetFirstMode() {
        final String deviceName = SceneSettings.getCurrentDeviceName();
        int[] defarray = defaultSettings(deviceName, 0);
        SharedPreferences firstSettings = SceneSettings.getFirstListPreferences(deviceName);
        saveSettingsToPrefs(firstSettings, defarray, 0);
    }
    public static void resetFourthMode() {
        String deviceName = SceneSettings.getCurrentDeviceName();
        int[] defValues = defaultSettings(deviceName, 3);
        // The fourth mode's list comes from getPreferencesFor rather than a list-specific getter
        // like the other modes.
        SharedPreferences forthSettings = SceneSettings.getPreferencesFor(deviceName);
        saveSettingsToPrefs(forthSettings, defValues, 3);
    }

    public static void resetSecondMode() {
        String deviceName = SceneSettings.getCurrentDeviceName();
        int[] defValues = defaultSettings(deviceName, 1);
        SharedPreferences secondSettings = SceneSettings.getSecondListPreferences(deviceName);
        saveSettingsToPrefs(secondSettings, defValues, 1);
    }

    public static void resetThirdMode() {
        // Unlike the other modes, the device name here comes from the device manager's current
        // device, not from SceneSettings.
        final String deviceName = SwissDeviceManager.getInstance().getCurrentDevice().getDeviceName();
        int[] defValues = defaultSettings(deviceName, 2);
        SharedPreferences thirdSttings = SceneSettings.getThirdListPreferences(deviceName);
        saveSettingsToPrefs(thirdSttings, defValues, 2);
    }

    public static void applyFirstMode() {
        final String deviceName = SceneSettings.getCurrentDeviceName();
        int[] defValues = defaultSettings(deviceName, 0);
        SharedPreferences firstSettings = SceneSettings.getFirstListPreferences(deviceName);
        applyPrefsToDevice(firstSettings, defValues, 0);
    }
    public static void applyFourthMode() {
        String deviceName = SceneSettings.getCurrentDeviceName();
        int[] defValues = defaultSettings(deviceName, 3);
        SharedPreferences forthSettings = SceneSettings.getPreferencesFor(deviceName);
        applyPrefsToDevice(forthSettings, defValues, 3);
    }

    public static void applySecondMode() {
        String deviceName = SceneSettings.getCurrentDeviceName();
        int[] defValues = defaultSettings(deviceName, 1);
        SharedPreferences secondSettings = SceneSettings.getSecondListPreferences(deviceName);
        applyPrefsToDevice(secondSettings, defValues, 1);
    }

    /**
     * Overwrites defValues in place, slot by slot, with stored values; a missing key keeps the
     * default already in that slot. The index-6 value picks the voice effect, and the entries go
     * to applySettings in the order 1, 2, 3, 4, 5, 0. Callers pass a fresh array from
     * defaultSettings, so the mutation is not seen elsewhere.
     */
    private static void applyPrefsToDevice(SharedPreferences perfs, int[] defValues, int mode) {
        defValues[1] = PrefsUtil.getInt(perfs, "peldetia_set_reverberation", defValues[1]);
        defValues[2] = PrefsUtil.getInt(perfs, "peldetia_set_gain", defValues[2]);
        defValues[3] = PrefsUtil.getInt(perfs, "peldetia_set_ans", defValues[3]);
        defValues[4] = PrefsUtil.getInt(perfs, "peldetia_set_monitor", defValues[4]);
        defValues[5] = PrefsUtil.getInt(perfs, "peldetia_set_mix", defValues[5]);
        defValues[0] = PrefsUtil.getInt(perfs, "peldetia_set_agc", defValues[0]);
        defValues[6] = PrefsUtil.getInt(perfs, "peldetia_set_devocal", defValues[6]);
        defValues[7] = PrefsUtil.getInt(perfs, "peldetia_set_check", defValues[7]);
        defValues[8] = PrefsUtil.getInt(perfs, "sys_voice", defValues[8]);
        VoiceEffect voiceEffect = getEffectMode(mode, defValues[6]);

        applySettings(defValues[1], defValues[2], defValues[3],
                defValues[4], defValues[5], defValues[0], voiceEffect, defValues[8]);
    }

    /**
     * Writes all nine entries under the same keys the apply path reads, then pushes the same
     * values to the device, so a reset takes effect at once and is what the next apply reads back.
     */
    private static void saveSettingsToPrefs(SharedPreferences perfs, int[] defValues, int mode) {
        PrefsUtil.putInt(perfs, "peldetia_set_agc", defValues[0]);
        PrefsUtil.putInt(perfs, "peldetia_set_reverberation", defValues[1]);
        PrefsUtil.putInt(perfs, "peldetia_set_gain", defValues[2]);
        PrefsUtil.putInt(perfs, "peldetia_set_ans", defValues[3]);
        PrefsUtil.putInt(perfs, "peldetia_set_monitor", defValues[4]);
        PrefsUtil.putInt(perfs, "peldetia_set_mix", defValues[5]);
        PrefsUtil.putInt(perfs, "peldetia_set_devocal", defValues[6]);
        PrefsUtil.putInt(perfs, "peldetia_set_check", defValues[7]);
        PrefsUtil.putInt(perfs, "sys_voice", defValues[8]);

        VoiceEffect voiceEffect = getEffectMode(mode, defValues[6]);
        applySettings(defValues[1], defValues[2], defValues[3],
                defValues[4], defValues[5], defValues[0], voiceEffect, defValues[8]);
    }

    /**
     * Returns its own layout: 0 mix, 1 device volume percent, 2 noise suppression, 3 monitor, 4
     * reverberation, 5 left at 0, 6 voice effect switch. The list is picked from the scene stored
     * for deviceName, with any other scene name falling back to the first list. For example,
     * THIRD_MODE selects the third list and the mode 2 defaults.
     */
    public static int[] loadSettings(String deviceName) {
        String sceneMode = SceneSettings.getSceneMode(deviceName);
        // Every entry except index 5 is overwritten below, so only its 0 reaches the caller
        // unchanged.
        int[] array = {DEFAULT_MIX, 30, 2, 0, 20, 0, AppConfig.STATE_OPEN};

        int mode = 0;
        String listName = SceneSettings.getFirstListName(deviceName);
        if (sceneMode.equals(AppConfig.SceneMode.SECOND_MODE.toString())) {
            listName = SceneSettings.getSecondListName(deviceName);
            mode = 1;
        } else if (sceneMode.equals(AppConfig.SceneMode.THIRD_MODE.toString())) {
            listName = SceneSettings.getThirdListName(deviceName);
            mode = 2;
        } else if (sceneMode.equals(AppConfig.SceneMode.FOURTH_MODE.toString())) {
            listName = SceneSettings.getFourthListName(deviceName);
            mode = 3;
        }
        int[] defValues = defaultSettings(deviceName, mode);

        // Opens the list by name directly, while the apply and reset paths get their preferences
        // through SceneSettings getters.
        SharedPreferences prefs = ApiUtils.getAppContext().getSharedPreferences(listName, Context.MODE_PRIVATE);
        array[0] = PrefsUtil.getInt(prefs, "peldetia_set_mix", defValues[5]);
        // Volume comes from the system volume, not from the stored gain.
        array[1] = DeviceUtil.getVolumePercent();
        array[2] = PrefsUtil.getInt(prefs, "peldetia_set_ans", defValues[3]);
        array[3] = PrefsUtil.getInt(prefs, "peldetia_set_monitor", defValues[4]);
        array[4] = PrefsUtil.getInt(prefs, "peldetia_set_reverberation", defValues[1]);
        array[6] = PrefsUtil.getInt(prefs, "peldetia_set_devocal", defValues[6]);
        return array;
    }

    // Index layout: 0 agc, 1 reverberation, 2 gain, 3 noise suppression, 4 monitor,
    // 5 mix, 6 voice effect switch, 7 check, 8 system voice
    public static int[] defaultSettings(String cuurentName, int mode) {
        // These base values are returned as they are for any device name not matched below, and
        // for a matched name with a mode outside 0 to 3.
        int[] defValues = new int[9];
        defValues[0] = DEFAULT_AGC;
        defValues[1] = 20;
        defValues[2] = 70;
        defValues[3] = 2;
        defValues[4] = 0;
        defValues[5] = DEFAULT_MIX;
        // Indexes 6 and 7 both start in the open state.
        defValues[7] = defValues[6] = AppConfig.STATE_OPEN;
        defValues[8]= 30;

        // First name group: all four modes set monitor to 90, noise suppression to 1 and system
        // voice to 60, and differ in reverberation, the voice effect switch and mix.
        if ("Sabine SOLO".equals(cuurentName) || "\u5c0f\u7c73K\u6b4c".equals(cuurentName)) {
            switch (mode) {
                case 0:
                    defValues[1] = 65;
                    defValues[4] = 90;
                    defValues[3] = 1;
                    defValues[6] = AppConfig.STATE_CLOSE;
                    defValues[8]= 60;
                    break;
                case 1:
                    defValues[1] = 0;
                    defValues[4] = 90;
                    defValues[3] = 1;
                    defValues[6] = defValues[5] = AppConfig.STATE_CLOSE;
                    defValues[8]= 60;
                    break;
                case 2:
                    defValues[1] = 65;
                    defValues[4] = 90;
                    defValues[3] = 1;
                    defValues[6] = AppConfig.STATE_OPEN;
                    defValues[8]= 60;
                    break;
                case 3:
                    defValues[1] = 65;
                    defValues[4] = 90;
                    defValues[3] = 1;
                    defValues[5] = defValues[6] = AppConfig.STATE_CLOSE;
                    defValues[8]= 60;
                    break;
            }
        } else if ("Sabine PELDETIA Pro".equals(cuurentName) || "Sabine PELDETIA".equals(cuurentName)) {
            switch (mode) {
                case 0:
                    defValues[4] = 60;
                    defValues[8]= 30;
                    defValues[3] = 1;
                    break;
                case 1:
                    defValues[4] = 80;
                    defValues[3] = 1;
                    defValues[8]= 20;
                    defValues[3] = 1;
                    break;
                case 2:
                    defValues[4] = 90;
                    defValues[8]= 20;
                    break;
                case 3:
                    defValues[4] = 90;
                    defValues[8]= 10;
                    break;
            }
        } else if ("Sabine SMIC".equals(cuurentName)) {
            switch (mode) {
                case 0:
                    defValues[1] = 45;
                    defValues[4] = 60;
                    defValues[3] = 1;
                    defValues[8]= 50;
                    break;
                case 1:
                    defValues[1] = 55;
                    defValues[4] = 60;
                    defValues[8]= 60;
                    break;
                case 2:
                    defValues[1] = 35;
                    defValues[4] = 55;
                    defValues[8]= 30;
                    break;
                case 3:
                    defValues[1] = 0;
                    defValues[4] = 70;
                    defValues[3] = 3;
                    defValues[8]= 0;
                    break;
            }
        }

        return defValues;
    }

    /**
     * position is a mode index 0 to 3 mapped to the NORMAL, DRY, SING_ALONG or CANTATA effect;
     * check equal to the open value picks the OPEN variant, anything else the CLOSE one. Any other
     * position returns NORMAL_CLOSE whatever check is.
     */
    public static VoiceEffect getEffectMode(int position, int check) {
        VoiceEffect voiceEffect = VoiceEffect.NORMAL_CLOSE;
        switch (position) {
            case 0:
                voiceEffect = SwitchState.OPEN.getValue() == check ? VoiceEffect.NORMAL_OPEN : VoiceEffect.NORMAL_CLOSE;
                break;
            case 1:
                voiceEffect = SwitchState.OPEN.getValue() == check ? VoiceEffect.DRY_OPEN : VoiceEffect.DRY_CLOSE;
                break;
            case 2:
                voiceEffect = SwitchState.OPEN.getValue() == check ? VoiceEffect.SING_ALONG_OPEN : VoiceEffect.SING_ALONG_CLOSE;
                break;
            case 3:
                voiceEffect = SwitchState.OPEN.getValue() == check ? VoiceEffect.CANTATA_OPEN : VoiceEffect.CANTATA_CLOSE;
                break;
        }
        return voiceEffect;
    }
}
