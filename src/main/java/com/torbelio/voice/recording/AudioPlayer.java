/*
 * Plays an AAC file through AacFileSource on its own thread, passing each packet read to an
 * AudioWave view for display. init must be called first to set the file, view and reader. play
 * then stops any running loop, waits for its thread, reopens the file and starts a new loop. The
 * loop runs while the static state is START, so requestStop, release or a read error ends it,
 * after which it stops the reader and resets the view.
 */
package com.torbelio.voice.recording;

import android.content.Context;
import android.os.Process;
import android.os.SystemClock;

import com.solvifen.peldetia.views.AudioWave;
import com.solvifen.codec.source.AacFileSource;

import java.io.IOException;

/**
 * 音频播放
 */
public class AudioPlayer {

    /**
     * 播放状态
     */
    public enum PlayState {
        START,
        STOP
    }

    /**
     * Static, so it is shared by every AudioPlayer: requestStop on any instance ends the loop of
     * all of them.
     */
    public static PlayState state = PlayState.STOP;
    private String filePath;
    private Context context;
    private Thread playThread;
    private AudioWave waveView;
    private AacFileSource reader;
    private int channels;
    private int sampleRate;
    private int startPosition = 0;

    public void requestStop() {
        state = PlayState.STOP;
    }

    public void init(Context context, String filePath, AudioWave waveView) {
        this.context = context;
        this.waveView = waveView;
        this.filePath = filePath;
        reader = new AacFileSource();
    }


    /**
     * 开始播放
     */
    public void play(int startPosition) {
        // Captured before release(false) nulls playThread so the old loop can still be joined. The
        // join is skipped on the loop's own thread, where it would never return, and it lets the
        // old loop finish its own release before the reader is reopened.
        Thread oldThread = playThread;
        if (PlayState.START == state) {
            release(false);
        }
        if (oldThread != null && oldThread != Thread.currentThread()) {
            try {
                oldThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        state = PlayState.START;
        this.startPosition = startPosition;
        startPlayback();
    }

    private void startPlayback() {
        if (reader != null) {
            boolean isOpen = reader.open(filePath);
            if (!isOpen) {
                state = PlayState.STOP;
                return;
            }
            channels = reader.getChannels();
            sampleRate = reader.getSampleRate();
            waveView.setShowTimeProgress(false);
            waveView.setAudioFormat(channels, sampleRate);
            // A thread is created only when none is recorded; release clears playThread, so a
            // stopped loop makes room for a new one.
            if (playThread == null) {
                playThread = new Thread(playLoop);
                playThread.setPriority(Thread.MAX_PRIORITY / 2);
                playThread.start();
            }

        }
    }

    /**
     * 播放
     */
    private Runnable playLoop = new Runnable() {

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Positions 0 and 1 start from the beginning without a seek.
            if (startPosition > 1) {
                reader.seek(startPosition);
            }
            while (PlayState.START == state) {
                readFrame();
            }
            release(false);
        }
    };

    private void readFrame() {
        try {
            byte[] framePacket = reader.read();
            int size = framePacket != null ? framePacket.length : 0;
            if (framePacket != null && size > 0) {
                if (waveView != null) {
                    waveView.updateWave(framePacket);
                }
            } else {
                // A null or empty packet sleeps 5 ms before the next read so the loop does not
                // spin.
                SystemClock.sleep(5L);
            }

        } catch (Exception e) {
            // Errors are logged and end playback.
            e.printStackTrace();
            state = PlayState.STOP;
        }
    }

    private void release(boolean isClose) {
        state = PlayState.STOP;
        if (playThread != null) {
            playThread.interrupt();
            playThread = null;
        }
        if (waveView != null) {
            waveView.reset();
        }
        if (reader != null) {
            try {
                // close() passes true and gets reader.close(); play and the end of the loop pass
                // false and get reader.stop().
                if (isClose) {
                    reader.close();
                } else {
                    reader.stop();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 关闭
     */
    public void close() {
        release(true);
    }
}
