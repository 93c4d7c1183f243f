/*
 * Plays an AAC file by reading chunks from an AacFileSource on a background task and writing them
 * to an AudioTrackWriter, reporting progress and completion to a PlayerListener. start() marks a
 * new task as current and schedules it; the task opens the source, applies any pending seek, then
 * loops while playing is true and it is still current. seekTo() only records a target that the
 * loop applies, and stop() clears the flag. The source's end-of-read callback resets position
 * state, reports finish and closes the writer, which the next run reopens.
 */
package com.solvifen.c.player.impl;

import android.media.MediaPlayer;

import com.solvifen.recording.AudioTrackWriter;
import com.solvifen.codec.source.AacFileSource;
import com.solvifen.c.player.Playback;
import com.solvifen.util.LogUtils;
import com.solvifen.util.TaskExecutor;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class AacPlayer implements Playback {

    public static final int UPDATE_INTERVAL = 1000;
    private static final String TAG = "AacPlayHelper";
    private String path;
    private AacFileSource source;
    private int sampleRate = 48000;
    private AudioTrackWriter encoder;
    private PlayerListener listener;
    private volatile boolean playing = false;
    /**
     * Starting again replaces this, so an older task's loop exits and hands over.
     */
    private volatile AacReadTask currentTask;
    /**
     * Held for a whole run, so a newer task opens the source only after the retired one has
     * stopped it.
     */
    private final ReentrantLock readLock = new ReentrantLock();
    private long duration = 0;
    private long seekPosition = 0;
    private long bytesRead = 0;
    private long lastNotified = 0L;
    /**
     * Fixed at construction from the initial sampleRate: 48000 * 2 = 96000 bytes between progress
     * reports.
     */
    private long notifyThreshold = sampleRate * 2;
    private boolean seekDone = false;

    public AacPlayer(String path, long du) {
        this.path = path;
        // A zero du means the duration is read from the file instead.
        if (du == 0) {
            duration = readDuration(path);
        } else {
            duration = du;
        }

        source = new AacFileSource();
        source.setDuration(duration);

        source.setListener(() -> {
            LogUtils.error(TAG, "onReadEnd");
            playing = false;
            // Resetting to 0 makes the next start() play from the beginning.
            seekPosition = 0;
            bytesRead = 0;
            lastNotified = 0L;
            if (listener != null) {
                listener.onFinish();
            }
            if (encoder != null) {
                try {
                    encoder.close();
                    encoder = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        encoder = new AudioTrackWriter();
        encoder.open(2, sampleRate);
    }

    public long getDuration() {
        return duration;
    }

    public void release() {
        LogUtils.error(TAG, "release");
        closeResources(true);
    }

    /**
     * Only records the target; seekDone false makes a running loop seek on its next iteration, or
     * the next run() seek before reading.
     */
    public void seekTo(long position) {
        bytesRead = 0;
        lastNotified = 0;
        this.seekPosition = position;
        seekDone = false;

        if (position > duration) {
            this.seekPosition = duration;
        }
    }


    public void start() {
        AacReadTask task = new AacReadTask();
        currentTask = task;
        playing = true;
        TaskExecutor.getInstance().execute(task);
    }

    public void stop() {
        LogUtils.error(TAG, "stop");
        this.playing = false;
    }

    public void setDuration(long du) {
        this.duration = du;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * true closes writer and source; false stops the source and keeps the writer for reuse.
     */
    private void closeResources(boolean release) {
        playing = false;

        if (encoder != null && release) {
            try {
                encoder.close();
                encoder = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (source != null) {
            try {
                if (release) {
                    source.close();
                } else {
                    source.stop();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns what MediaPlayer reports after a synchronous prepare, in milliseconds, or 0 on
     * IOException; the player is reset and released either way.
     */
    public static long readDuration(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            player.reset();
            player.release();
        }

        return 0;
    }

    private class AacReadTask implements Runnable {

        @Override
        public void run() {
            readLock.lock();
            try {
                if (source == null) {
                    return;
                }
                boolean open = source.open(path);
                if (!open) {
                    return;
                }

                if (seekPosition > 0) {
                    seekDone = true;
                    source.seek(seekPosition);
                }

                // Null after a read end or release, so it is reopened with the constructor's
                // arguments.
                if (encoder == null) {
                    encoder = new AudioTrackWriter();
                    encoder.open(2, sampleRate);
                }

                while (playing && currentTask == this) {
                    // On the first pass with seekPosition 0 this seeks to the start; later it
                    // applies seekTo() calls made during playback.
                    if (seekPosition >= 0 && !seekDone) {
                        seekDone = true;
                        source.seek(seekPosition);
                    }
                    byte[] data = source.read();
                    if (data != null && data.length > 0) {
                        bytesRead += data.length;
                        encoder.write(data);
                        if (bytesRead - lastNotified > notifyThreshold) {
                            if (listener == null) {
                                continue;
                            }
                            // Adds one millisecond per 192 bytes: after seeking to 5000, 192000
                            // bytes read reports 6000.
                            listener.onProgress(seekPosition + bytesRead * 500 / notifyThreshold);
                            lastNotified = bytesRead;
                        }
                    }
                }
                // A retired task only stops the source, leaving playing and the writer to the
                // current task.
                if (currentTask == this) {
                    closeResources(false);
                } else {
                    source.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                readLock.unlock();
            }
        }
    }
}
