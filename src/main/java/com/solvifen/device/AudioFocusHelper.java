/*
 * Requests transient audio focus for music playback, then pauses or restarts a caller's playback
 * as focus is lost or regained; abandonFocus gives the focus back. The AudioManager and the focus
 * listener are created lazily on the first request and reused after that.
 */
package com.solvifen.device;

import android.content.Context;
import android.media.AudioManager;

import com.torbelio.record.RecordManager;

public class AudioFocusHelper {
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    public int requestFocus(PlaybackControl controlable) {
        if (audioManager == null) {
            audioManager = (AudioManager) RecordManager.getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        // The listener is built only once, so it keeps the PlaybackControl from the first call.
        // Objects passed in later calls are never driven.
        if (focusListener == null) {
            focusListener = focusChange -> {
                switch (focusChange) {
                    // Every kind of loss pauses playback, including the one that would allow
                    // ducking.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (controlable != null)
                            controlable.pause();
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        if (controlable != null)
                            controlable.start();
                        break;
                    default:
                        break;
                }
            };
        }
        // Returns AudioManager's request result code, which the caller has to check.
        return audioManager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public void abandonFocus() {
        // Does nothing if requestFocus has never run.
        if (audioManager != null && focusListener != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    public interface PlaybackControl {
        void pause();

        void start();
    }
}
