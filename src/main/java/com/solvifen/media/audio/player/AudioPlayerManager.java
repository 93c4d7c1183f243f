package com.solvifen.media.audio.player;

import android.media.MediaPlayer;

/**
 * Process-wide holder of the one MediaPlayer that plays a sound outside a recording; screens pause
 * it when they go to the background and release it before recording.
 */
public class AudioPlayerManager {

    private static final AudioPlayerManager INSTANCE = new AudioPlayerManager();
    private MediaPlayer player;

    private AudioPlayerManager() {
    }

    public static AudioPlayerManager getInstance() {
        return INSTANCE;
    }

    public synchronized void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public synchronized void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
