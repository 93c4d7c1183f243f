/*
 * Plays a file through Android's MediaPlayer, prepared synchronously in the constructor, and
 * reports the current position to the listener from a background polling task while playing. The
 * completion callback clears the playing flag and reports finish, which also ends the polling
 * loop.
 */
package com.solvifen.c.player.impl;

import android.media.MediaPlayer;

import com.solvifen.c.player.Playback;
import com.solvifen.util.TaskExecutor;

import java.io.IOException;

public class Mp3Player implements Playback {
    public static final int PROGRESS_INTERVAL = 2000;
    private String path;
    private long duration = 0;

    private android.media.MediaPlayer player;
    private PlayerListener listener;
    private volatile boolean playing = false;

    public Mp3Player(String path) {
        this.path = path;

        prepare();
    }

    /**
     * Re-reads the duration from the player on each call, overwriting any value given to
     * setDuration().
     */
    public long getDuration() {
        this.duration = player.getDuration();
        return this.duration;
    }

    @Override
    public void release() {
        playing = false;
        player.release();
    }

    public void seekTo(long pos) {
        // MediaPlayer takes int milliseconds, so the position is narrowed.
        player.seekTo((int) pos);
    }

    /**
     * Each call schedules another polling task that runs until playing becomes false.
     */
    public void start() {
        player.start();
        playing = true;
        ProgressTask task = new ProgressTask();
        TaskExecutor.getInstance().execute(task);
    }

    public void stop() {
        playing = false;
        player.pause();
    }

    private void prepare() {
        player = new android.media.MediaPlayer();
        try {
            player.setDataSource(path);
            player.setOnCompletionListener(mp -> {
                playing = false;
                if (listener != null) {
                    listener.onFinish();
                }
            });
            player.prepare();
            this.duration = player.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public class ProgressTask implements Runnable {
        @Override
        public void run() {
            // Reports the position about every 20 ms, then reports 0 once playback stops or
            // completes.
            while (playing) {
                long pos = player.getCurrentPosition();
                if (listener != null) {
                    listener.onProgress(pos);
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (listener != null) {
                listener.onProgress(0);
            }
        }
    }
}
