/*
 * Loads one or more raw sound resources into a SoundPool and plays them in order, on a new thread
 * for each play call, pausing interval milliseconds after each sound when interval is positive.
 * The load listener counts completions, sets loaded once the count reaches the number of sounds,
 * and wakes every thread waiting on lock. A play issued before loading ends therefore waits rather
 * than playing nothing.
 */
package com.solvifen.swiss.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayer {
    private SoundPool pool;
    private int[] soundIds;
    private boolean loaded = false;
    private int loadCount = 0;
    private Object lock = new Object();
    private long interval = 0;

    public SoundPlayer(Context context, int raw) {
        this(context, new int[]{raw}, 0);
    }

    /**
     * Loads the same resource sum times, so it plays sum times in a row; with sum 3 and interval
     * 200 there are three plays with 200 ms after each. A sum of 0 leaves soundIds null, and play
     * then does nothing.
     */
    public SoundPlayer(Context context, int raw, int sum, long interval) {
        int[] raws = new int[sum];
        for (int i = 0; i < sum; i++) {
            raws[i] = raw;
        }
        setup(context, raws, interval);
    }

    public SoundPlayer(Context context, int[] raws, long interval) {
        setup(context, raws, interval);
    }

    private void loadSounds(Context context, int[] params) {
        if (params != null && params.length > 0) {
            int length = params.length;
            soundIds = new int[length];
            for (int i = 0; i < length; i++) {
                soundIds[i] = pool.load(context, params[i], 1);
            }
        }
    }

    private void setup(Context context, int[] params, long interval) {
        this.interval = interval;
        // One stream per sound, so sounds can overlap when interval is 0.
        pool = new SoundPool(params.length, AudioManager.STREAM_MUSIC, 0);
        loaded = false;
        loadSounds(context, params);
        pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int i, int i1) {
                // Set only once every load has finished.
                loadCount++;
                // Every completion counts whatever its status, so a failed load still counts
                // toward loaded.
                if (soundIds != null && loadCount >= soundIds.length) {
                    loaded = true;
                }
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        });
    }

    public void release() {
        if (pool != null) {
            pool.release();
        }
    }

    public void play() {
        if (pool != null && soundIds != null) {
            // Each call starts its own thread, so waiting for loads and sleeping between sounds
            // never block the caller.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // The flag is checked again after each wakeup, because a notifyAll arrives
                        // for every finished load; an interrupt is logged and the wait goes on.
                        while (!loaded) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (loaded) {
                        try {
                            for (int id : soundIds) {
                                // Priority 1, no looping, normal rate; an interrupt during a pause
                                // ends the sounds still to come.
                                pool.play(id, 15, 15, 1, 0, 1);
                                if (interval > 0) {
                                    Thread.sleep(interval);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }
}
