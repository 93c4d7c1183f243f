/*
 * Persists three control values in the current scene's preferences file and pushes them to the
 * connected device. prefs is resolved once and nothing here resets it, so it stays on the file of
 * the scene current at the first call. Values are written with setControlValue and sent only when
 * applyControls runs.
 */
package com.torbelio.voice.recording;

import android.content.SharedPreferences;

import com.torbelio.library.utils.PrefsUtil;
import com.torbelio.voice.config.AppConfig;
import com.solvifen.util.LogUtils;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.core.model.NoiseLevel;
import com.solvifen.swiss.core.model.SwitchState;

public class ControlList {

    private static SharedPreferences prefs;

    private static int defaultMix = AppConfig.STATE_OPEN;
    private static int defaultChannel = 2;

    private static int defaultMonitor = 80;

    public static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = SceneSettings.getCurrentPreferences();
        }
        return prefs;
    }

    public static int[] loadControlValues() {
        SharedPreferences preferences = getPrefs();
        // Array order is monitor, reverberation, mix; absent keys fall back to 80, 20 and
        // STATE_OPEN.
        int[] values = new int[]{defaultMonitor, 20, defaultMix};
        values[0] = PrefsUtil.getInt(preferences, "peldetia_set_monitor", defaultMonitor);
        values[1] = PrefsUtil.getInt(preferences, "peldetia_set_reverberation", 20);
        values[2] = PrefsUtil.getInt(preferences, "peldetia_set_mix", defaultMix);

        LogUtils.error("ControlList", "MONITOR = " + values[0]);
        LogUtils.error("ControlList", "REVERBERATION = " + values[1]);
        LogUtils.error("ControlList", "MIX = " + values[2]);
        return values;
    }

    public static void applyControls() {
        applyToDevice(loadControlValues());
    }

    public static void setControlValue(String key, int value) {
        SharedPreferences preferences = getPrefs();
        LogUtils.error("ControlList", "key = " + key + " --- value = " + value);
        // Only stores the value; the device sees it on the next applyControls.
        PrefsUtil.putInt(preferences, key, value);
    }


    private static synchronized void applyToDevice(int[] values) {
        SwissDeviceManager deviceManager = SwissDeviceManager.getInstance();

        // Input gain 70 and medium noise level are sent on every apply, whatever is stored.
        deviceManager.setInputGain(70);

        deviceManager.setNoiseLevel(NoiseLevel.MEDIUM);

        deviceManager.setMonitorVolume(values[0]);
        // Any mix value other than STATE_OPEN closes the switch.
        deviceManager.setMixSwitch(AppConfig.STATE_OPEN == values[2] ? SwitchState.OPEN : SwitchState.CLOSE);
    }

}
