/*
 * Plays a WAV file by copying fixed-size buffers from a WavFileSource to an AudioTrackWriter on a
 * background task, with the same start, seek, stop and current-task hand-over as AacPlayer.
 * Duration is always read with AacPlayer.readDuration. Unlike AacPlayer, the end-of-read callback
 * leaves the writer open, so a later run reuses it.
 */
package com.solvifen.c.player.impl;

import com.solvifen.recording.AudioTrackWriter;
import com.solvifen.codec.source.WavFileSource;
import com.solvifen.c.player.Playback;
import com.solvifen.util.LogUtils;
import com.solvifen.util.TaskExecutor;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class PcmPlayer implements Playback {

    public static final String TAG = "j";
    public static final int SEEK_INTERVAL = 2000;
    private String path;
    private WavFileSource source;
    private int sampleRate = 48000;
    private AudioTrackWriter encoder;
    private PlayerListener listener;
    private volatile boolean playing = false;
    private volatile PcmReadTask currentTask;
    private final ReentrantLock readLock = new ReentrantLock();
    private long duration = 0;
    private long seekPosition = 0;
    private long bytesRead = 0;
    private long lastNotified = 0L;
    /**
     * 96000 bytes, fixed from the initial sampleRate.
     */
    private long notifyThreshold = sampleRate * 2;
    private boolean seekDone = false;

    public PcmPlayer(String path) {
        this.path = path;
        duration = AacPlayer.readDuration(path);

        source = new WavFileSource();
        source.setListener(() -> {
            LogUtils.error(TAG, "onReadEnd");
            playing = false;
            seekPosition = 0;
            bytesRead = 0;
            lastNotified = 0L;
            if (listener != null) {
                listener.onFinish();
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
     * Records the target and clears seekDone; the read loop applies it on its next iteration, or
     * the next run() before reading.
     */
    public void seekTo(long pos) {
        LogUtils.error(TAG, "seek = " + pos);
        bytesRead = 0;
        lastNotified = 0;
        this.seekPosition = pos;
        seekDone = false;
        LogUtils.error(TAG, "readDuration = " + seekPosition);
        if (seekPosition > duration) {
            this.seekPosition = duration;
        }


    }


    public void start() {
        LogUtils.error(TAG, "start");
        PcmReadTask readTask = new PcmReadTask();
        currentTask = readTask;
        playing = true;
        TaskExecutor.getInstance().execute(readTask);
    }

    public void stop() {
        LogUtils.error(TAG, "stop");
        this.playing = false;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * true closes writer and source; false stops the source and keeps the writer.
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

    private class PcmReadTask implements Runnable {

        @Override
        public void run() {
            // Serializes runs so a newer task opens the source only after the retired one has
            // stopped it.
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

                if (encoder == null) {
                    encoder = new AudioTrackWriter();
                    encoder.open(2, sampleRate);
                }

                while (playing && currentTask == this) {
                    // On the first pass with seekPosition 0 this seeks to the start; afterwards it
                    // fires only after seekTo() clears seekDone.
                    if (seekPosition >= 0 && !seekDone) {
                        seekDone = true;
                        source.seek(seekPosition);
                    }
                    byte[] buffer = new byte[4096];
                    source.read(buffer);
                    // Counts the whole 4096-byte buffer per iteration, so progress advances in
                    // fixed steps.
                    bytesRead += buffer.length;
                    encoder.write(buffer);
                    // With 4096-byte buffers the 96000-byte threshold is first exceeded after 24
                    // buffers (98304 bytes), which adds 98304 * 500 / 96000 = 512 to seekPosition.
                    if ((bytesRead - lastNotified) > notifyThreshold) {
                        if (listener != null) {
                            listener.onProgress(seekPosition + bytesRead * 500 / notifyThreshold);
                        }
                        // Updated even without a listener, so reports stay spaced by the
                        // threshold.
                        lastNotified = bytesRead;
                    }
                    // pace writes to roughly real time for the source's sample rate
                    Thread.sleep(source.getSampleRate() == 48000 ? 14 : 18);
                }
                // Only the current task goes through closeResources; a retired one stops the
                // source directly and leaves playing to the new task.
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
