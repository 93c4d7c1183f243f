package com.solvifen.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Routes the phone's audio output for the player screens. changeToNormal hands routing back to the
 * system; the other changeTo calls pick an output, and while one is picked a wired headset being
 * plugged in or out moves the output to the headset or the speaker.
 */
@SuppressWarnings("deprecation")
public class AudioRouteManager {
    private BroadcastReceiver headsetReceiver;
    private boolean routed = false;

    public void changeToNormal(Context context) {
        routed = false;
        AudioManager audioManager = getAudioManager(context);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);
    }

    public void changeToSpeaker(Context context) {
        routed = true;
        AudioManager audioManager = getAudioManager(context);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(true);
    }

    public void changeToWiredHeadset(Context context) {
        routed = true;
        AudioManager audioManager = getAudioManager(context);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);
    }

    public void changeToBleHeadset(Context context) {
        routed = true;
        AudioManager audioManager = getAudioManager(context);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    public boolean isWiredHeadsetOn(Context context) {
        return getAudioManager(context).isWiredHeadsetOn();
    }

    public void registerHeadsetReceiver(Context context) {
        if (headsetReceiver != null) {
            return;
        }
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Acts only while an output is picked. The screens register before picking one,
                // so the sticky broadcast delivered at registration changes nothing.
                if (!routed || !intent.hasExtra("state")) {
                    return;
                }
                if (intent.getIntExtra("state", 0) == 1) {
                    changeToWiredHeadset(context);
                } else {
                    changeToSpeaker(context);
                }
            }
        };
        context.registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    public void unregisterHeadsetReceiver(Context context) {
        if (headsetReceiver != null) {
            context.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    private static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
