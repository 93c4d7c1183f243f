/*
 * Shared helpers for dialogs: classifying a connected device by its name, showing the exit
 * confirmation through CommonDialog, and dismissing a stored action sheet.
 */
package com.torbelio.voice.mobile.widget.dialogs;

import android.app.Activity;
import android.view.View;

import com.torbelio.mike.R;
import com.solvifen.util.ResourceUtils;

public class DialogUtils {

    private static ActionSheetBuilder currentDialog;

    /**
     * deviceName must be non-null. The substring checks run in order 1, 2, 3 and the first match
     * wins; any name that matches none of them gives 0.
     */
    public static int getDeviceType(String deviceName){
        int deviceType = 0;
        if (deviceName.contains("Sabine SOLO") || deviceName.contains("小米K歌")) {
            deviceType = 1;
        } else if (deviceName.contains("Sabine PELDETIA Pro") || deviceName.contains("Sabine PELDETIA")) {
            deviceType = 2;
        } else if (deviceName.contains("Sabine SMIC") || deviceName.contains("SmartMike+")) {
            deviceType = 3;
        } else {
            deviceType = 0;
        }
        return deviceType;

    }

    public static void showExitConfirm(Activity act, View.OnClickListener onClickListener) {

        // Shows the centred confirm dialog with the cancel button visible and the message centred.
        CommonDialog.showBottomDialog(act,
                ResourceUtils.getStringById(R.string.record_audio_peldetia_recording_sure_to_exit),
                true,
                onClickListener,
                null,
                false);

    }

    /**
     * Clears the reference after dismissing, so a second call does nothing.
     */
    public static void dismissCurrent() {
         if (currentDialog != null) {
             currentDialog.dismiss();
             currentDialog = null;
         }
    }
}
