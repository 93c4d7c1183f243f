/*
 * Keeps the recording controller's monitoring flag in line with whether a wired headset is plugged
 * in. The constructor sets it from the current headset state, and each received broadcast then
 * updates it from its "state" extra.
 */
package com.solvifen.peldetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.solvifen.recording.RecordingController;

public class HeadsetReceiver extends BroadcastReceiver {
    private AudioManager audioManager;

    public HeadsetReceiver(Context context){
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        RecordingController.getInstance().setMonitoring(audioManager.isWiredHeadsetOn());
    }

    public void resetAudioRoute(){
        // Acts only when a wired headset is connected: it selects communication mode and turns off
        // both Bluetooth SCO and speakerphone.
        if(audioManager != null && audioManager.isWiredHeadsetOn()){
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("state")){
            // 0 means unplugged and 1 means plugged in; any other value, or a missing extra,
            // leaves monitoring unchanged.
            if (intent.getIntExtra("state", 0) == 0){
                RecordingController.getInstance().setMonitoring(false);
            } else if (intent.getIntExtra("state", 0) == 1){
                RecordingController.getInstance().setMonitoring(true);
            }
        }
    }
}
