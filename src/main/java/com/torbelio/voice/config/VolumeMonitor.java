/*
 * Passes the music stream's new volume to one listener each time the system announces a volume
 * change. register and unregister add and remove a single receiver on the given context, and a
 * flag keeps each call from repeating. The listener is read on every broadcast, so it can be set
 * or replaced at any time, and a null listener drops the change.
 */
package com.torbelio.voice.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Reports the music stream volume each time the system changes it.
 */
public class VolumeMonitor {

    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

    private final Context context;
    private final AudioManager audioManager;
    private VolumeListener listener;
    private boolean registered;

    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Changes of the other streams (ring, alarm, ...) are not reported.
            if (intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) != AudioManager.STREAM_MUSIC) {
                return;
            }
            if (listener != null) {
                // The level is read back from AudioManager rather than taken from the intent, so
                // it is in the range 0..getMaxVolume().
                listener.onVolumeChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    };

    public VolumeMonitor(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setListener(VolumeListener listener) {
        this.listener = listener;
    }

    /**
     * Registering again while registered does nothing, so one change is reported once.
     */
    public void register() {
        if (registered) {
            return;
        }
        context.registerReceiver(volumeReceiver, new IntentFilter(VOLUME_CHANGED_ACTION));
        registered = true;
    }

    public void unregister() {
        // Returns early when not registered, because Context.unregisterReceiver throws for a
        // receiver it does not hold.
        if (!registered) {
            return;
        }
        context.unregisterReceiver(volumeReceiver);
        registered = false;
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public interface VolumeListener {
        void onVolumeChanged(int volume);
    }
}
