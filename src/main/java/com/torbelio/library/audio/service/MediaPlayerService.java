/*
 * Bound service that plays one audio source at a time through a single MediaPlayer field and
 * reports its state to the UI by broadcast intents. A client binds, gets the PlayerBinder and
 * calls setAudio, which releases any old player and prepares the source url asynchronously. When
 * preparation finishes, the prepared listener posts messages to the handler, which broadcasts the
 * path and duration and starts an 800 ms progress loop. Preparing does not start sound: play,
 * pause, resume, reset and seek act on the same player and keep the playing flag and the static
 * playbackState in step.
 */
package com.torbelio.library.audio.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.torbelio.library.bean.AudioInfoBean;

import java.io.IOException;

/**
 * This mediaplayer service for the custom ui
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Static state to playback
     */
    public static PlaybackState playbackState = PlaybackState.START;

    /**
     * Handler message codes for the mediaplayer state
     */
    private static final int MSG_TICK_PROGRESS = 1;
    /**
     * Posted after preparation and on play; the handler answers it by broadcasting the current
     * path and then the duration.
     */
    private static final int MSG_INIT_PLAYBACK = 2;
    private static final int MSG_UPDATE_DURATION = 3;
    /**
     * Posted from onCompletion so the stop broadcast is sent from the handler's thread.
     */
    private static final int MSG_STOP_PLAYBACK = 4;


    /**
     * Broadcast Action to ui mediaplayer
     */
    public static final String ACTION_UPDATE_PROGRESS = "com.solvifen.audio.UPDATE_PROGRESS";
    /**
     * Also used as the extra key; the extra holds MediaPlayer.getDuration as an int in
     * milliseconds.
     */
    public static final String ACTION_UPDATE_DURATION = "com.solvifen.audio.UPDATE_DURATION";
    /**
     * The extra under this same key carries the AudioInfoBean's path, not its source url.
     */
    public static final String ACTION_UPDATE_CURRENT_MUSIC = "com.solvifen.audio.UPDATE_CURRENT_MUSIC";
    /**
     * Sent with no extras when a track plays to its end.
     */
    public static final String ACTION_STOP_CURRENT_PLAYBACK = "com.solvifen.audio.ACTION_STOP_CURRENT_PLAYBACK";


    /**
     * Media player for audio
     */
    private MediaPlayer mediaPlayer;

    /**
     * current audio info
     */
    private AudioInfoBean currentAudio = null;

    /**
     * true if is playing false if is not
     */
    private boolean playing = false;

    /**
     * binder for the service
     */
    private Binder binder;

    /***
     * mediaplayer state handler
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages with any other code are ignored.
            switch (msg.what) {
                case MSG_TICK_PROGRESS:
                    // broadcastProgress queues the next tick itself, so one tick message keeps the
                    // loop going.
                    broadcastProgress();
                    break;
                case MSG_INIT_PLAYBACK:
                    broadcastCurrentMusic();
                    broadcastDuration();
                    break;
                case MSG_UPDATE_DURATION:
                    broadcastDuration();
                    break;
                case MSG_STOP_PLAYBACK:
                    broadcastStopPlayback();
                    break;
            }
        }
    };

    /**
     * Broadcast the current audio path
     */
    private void broadcastCurrentMusic() {
        // Nothing is sent before setAudio has stored an audio.
        if (currentAudio == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_CURRENT_MUSIC);
        intent.putExtra(ACTION_UPDATE_CURRENT_MUSIC, currentAudio.getPath());
        sendBroadcast(intent);
    }

    /**
     * Broadcast the audio duration
     */
    private void broadcastDuration() {
        // No broadcast once the player has been released or before the first source is set.
        if (null == mediaPlayer) {
            return;
        }
        int duration = mediaPlayer.getDuration();
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_DURATION);
        intent.putExtra(ACTION_UPDATE_DURATION, duration);
        sendBroadcast(intent);
    }

    /**
     * Broadcast current playback progress
     */
    private void broadcastProgress() {
        // Position is only sent while playing; when paused or with no player the loop keeps
        // ticking silently.
        if (null != mediaPlayer && playing) {
            int position = mediaPlayer.getCurrentPosition();
            Intent intent = new Intent();
            intent.setAction(ACTION_UPDATE_PROGRESS);
            intent.putExtra(ACTION_UPDATE_PROGRESS, position);
            sendBroadcast(intent);
        }
        // Re-queued every 800 ms whatever the state, so the loop only stops when removeHandler
        // drops pending ticks in onDestroy.
        handler.sendEmptyMessageDelayed(MSG_TICK_PROGRESS, 800);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the PlayerBinder made in onCreate; null once onDestroy has run.
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is kept after completion, so play can start it again from the beginning.
        playing = false;
        playbackState = PlaybackState.START;
        // handler is null after onDestroy, so a late completion sends nothing.
        if (null == handler) {
            return;
        }
        handler.sendEmptyMessage(MSG_STOP_PLAYBACK);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new PlayerBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Order matters: the player is stopped and released first, then pending ticks and the
        // handler are dropped, then the binder.
        releaseResources();
        removeHandler();
        releaseBinder();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        releasePlayer(mp);
        return true;
    }

    /**
     * remove handler
     */
    private void removeHandler() {
        if (null != handler) {
            // Only tick messages are removed; nulling the field makes the null checks in the
            // callbacks skip posting.
            handler.removeMessages(MSG_TICK_PROGRESS);
            handler = null;
        }
    }

    /**
     * release binder resource
     */
    private void releaseBinder() {
        if (binder != null) {
            binder = null;
        }
    }

    /**
     * Release mediaplayer resource
     */
    private void releaseResources() {
        // reset stops playback and clears the flags before the player is released and the field
        // cleared.
        reset();
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * pause the current playback
     */
    private void pause() {
        if (null != mediaPlayer) {
            // Pausing a player that is not playing changes nothing, so the flags only move when
            // sound actually stops.
            if (mediaPlayer.isPlaying()) {
                playing = false;
                playbackState = PlaybackState.RESUME;
                mediaPlayer.pause();
            }
        }
    }

    /**
     * start new playback
     */
    private void play() {
        // Starts the already prepared player without reloading; a new source goes through
        // setAudio.
        startPlayback();
    }

    /**
     * resume playback
     */
    private void resume() {
        if (null != mediaPlayer) {
            // Only a player that is not playing is started, so repeated resume calls are no-ops.
            if (!mediaPlayer.isPlaying()) {
                playing = true;
                playbackState = PlaybackState.PAUSE;
                mediaPlayer.start();
            }
        }
    }

    /**
     * Reset the playback state and stop the player
     */
    private synchronized void reset() {
        // Stops the player but keeps it; a stopped MediaPlayer needs preparing before start, which
        // here only a fresh player from setAudio provides.
        playing = false;
        playbackState = PlaybackState.START;
        stopPlayer();
    }

    /***
     * start mediaplayer
     */
    private void startPlayback() {
        if (null != mediaPlayer) {
            mediaPlayer.start();
            playing = true;
            playbackState = PlaybackState.PAUSE;
            // Posting tick and init gives the UI the path, duration and progress as soon as
            // playback starts.
            handler.sendEmptyMessage(MSG_TICK_PROGRESS);
            handler.sendEmptyMessage(MSG_INIT_PLAYBACK);
        }
    }

    /***
     * broadcast stop playback
     */
    private void broadcastStopPlayback() {
        Intent intent = new Intent();
        intent.setAction(ACTION_STOP_CURRENT_PLAYBACK);
        sendBroadcast(intent);
    }

    /**
     * release mediaplayer resource
     *
     * @param mp
     */
    private void releasePlayer(MediaPlayer mp) {
        if (mp != null) {
            try {
                // stop is only called on a playing player; a paused or idle one is released
                // directly.
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.release();
                // a released player must not be used again
                if (mp == mediaPlayer) {
                    mediaPlayer = null;
                }
                playing = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * play audio file
     *
     * @param currentAudio
     */
    private void playAudio(AudioInfoBean currentAudio) {
        // A null audio leaves the current audio and player untouched.
        if (null == currentAudio) {
            return;
        }
        // Stored before preparing so broadcastCurrentMusic reports this audio's path.
        this.currentAudio = currentAudio;
        // The player loads the source url, not the path.
        prepareSource(currentAudio.getSourceUrl());
    }

    /**
     * Player preparedlistener
     */
    private class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // No messages are posted once the service has been destroyed.
            if (null == handler) {
                return;
            }
            // Only broadcasts info and starts the tick loop; a client must still call play to hear
            // sound.
            handler.sendEmptyMessage(MSG_TICK_PROGRESS);
            handler.sendEmptyMessage(MSG_INIT_PLAYBACK);
        }
    }

    /**
     * initialization the mediaplayer
     *
     * @param url
     */
    private void prepareSource(String url) {
        // Any previous player is stopped and released first, so every new url is loaded into a
        // fresh player.
        releaseResources();
        // releaseResources has just cleared the field, so a new player is built here on every
        // call.
        if (mediaPlayer == null) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(url);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepareAsync();
                mediaPlayer.setLooping(false);
                mediaPlayer.setOnPreparedListener(new PreparedListener());
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                releasePlayer(mediaPlayer);
            } catch (SecurityException e) {
                e.printStackTrace();
                releasePlayer(mediaPlayer);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                releasePlayer(mediaPlayer);
            } catch (IOException e) {
                e.printStackTrace();
                releasePlayer(mediaPlayer);
            }
        }
    }

    /**
     * seek specific position
     *
     * @param position
     */
    private void seek(int position) {
        if (null != mediaPlayer) {
            // Position is in milliseconds; ignored when there is no player.
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * stop current playback
     */
    protected synchronized void stopPlayer() {
        // Only a playing player is stopped, so a paused one keeps its paused state.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * playback states
     */
    public enum PlaybackState {
        /**
         * Stored in playbackState: PAUSE while playing, RESUME while paused, START after reset or
         * completion; STOP is never assigned here.
         */
        START, PAUSE, RESUME, STOP
    }

    /**
     * the interface for the playback ui
     */
    public class PlayerBinder extends Binder {
        /**
         * Set and play audio
         *
         * @param audio
         */
        public void setAudio(AudioInfoBean audio) {
            // Loads the new source; sound waits for a later play call.
            playAudio(audio);
        }

        /**
         * Send audio info
         */
        public void sendCurrentInfo() {
            // Lets a newly bound UI ask for the current path and duration without waiting for a
            // playback event.
            broadcastCurrentMusic();
            broadcastDuration();
        }

        /**
         * pause playback
         */
        public void pause() {
            MediaPlayerService.this.pause();
        }

        /**
         * resume playback
         */
        public void resume() {
            MediaPlayerService.this.resume();
        }

        /**
         * start new playback
         */
        public void play() {
            MediaPlayerService.this.play();
        }

        /**
         * reset playback
         */
        public void reset() {
            MediaPlayerService.this.reset();
        }

        /**
         * get audio is playing
         *
         * @return
         */
        public boolean isPlaying() {
            // play and resume set this flag; pause, reset, completion and releasePlayer clear it.
            return playing;
        }

        /**
         * seek position
         *
         * @param position
         */
        public void seek(int position) {
            MediaPlayerService.this.seek(position);
        }
    }
}
