package com.torbelio.voice.recording;

import android.content.SharedPreferences;

import com.torbelio.library.utils.PrefsUtil;
import com.torbelio.voice.config.AppConfig;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.core.model.SwitchState;

/**
 * The device switches saved with the current scene: [mix, effect], each STATE_OPEN or
 * STATE_CLOSE.
 */
public class SwitchSettings {

    public static int[] getSaved() {
        SharedPreferences preferences = SceneSettings.getCurrentPreferences();
        return new int[]{
                PrefsUtil.getInt(preferences, "peldetia_set_mix", AppConfig.STATE_OPEN),
                PrefsUtil.getInt(preferences, "peldetia_set_effect", AppConfig.STATE_CLOSE)};
    }

    /** Sends the mix switch; the effect switch is sent by the caller from getState(). */
    public static void apply(int[] values) {
        SwissDeviceManager.getInstance()
                .setMixSwitch(AppConfig.STATE_OPEN == values[0] ? SwitchState.OPEN : SwitchState.CLOSE);
    }

    public static int getState() {
        return getSaved()[1];
    }
}
