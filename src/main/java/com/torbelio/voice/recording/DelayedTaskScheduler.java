/*
 * Runs runnables on the main thread under a string key so all tasks posted under that key can be
 * cancelled at once. Each key maps to one KeyRef token sent as the message obj; the main handler
 * runs a task and then releases its token, and the map entry goes when its count reaches zero. An
 * empty key posts without tracking and can't be cancelled.
 */
package com.torbelio.voice.recording;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public final class DelayedTaskScheduler {
    private static final Map<String, KeyRef> pendingTasks = new HashMap<String, KeyRef>();

    // Token shared by all tasks posted under one key; counts the tasks still pending.
    private static final class KeyRef {
        final String key;
        int refCount = 0;

        private KeyRef(String key) {
            this.key = key;
        }
    }
    private static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            Runnable task = msg.getCallback();
            if (task != null) {
                task.run();
                if (msg.obj instanceof KeyRef) {
                    releaseKey((KeyRef) msg.obj);
                }
            } else {
                super.dispatchMessage(msg);
            }
        }
    };
    private DelayedTaskScheduler() {
    }
    private static KeyRef acquireKey(String key) {
        KeyRef ref;
        synchronized (pendingTasks) {
            ref = pendingTasks.get(key);
            if (ref == null) {
                ref = new KeyRef(key);
                pendingTasks.put(key, ref);
            }
            ref.refCount++;
        }
        return ref;
    }

    public static void postDelayed(String key, Runnable task, long delayMillis) {
        if ("".equals(key)) {
            mainHandler.postDelayed(task, delayMillis);
            return;
        }
        long when = SystemClock.uptimeMillis() + delayMillis;
        // postAtTime with a token stores it as msg.obj, which dispatchMessage and
        // removeCallbacksAndMessages match by identity. Example: two posts under "a" make refCount
        // 2; after both run it is 0 and the entry is removed.
        mainHandler.postAtTime(task, acquireKey(key), when);
    }

    public static void cancel(String key) {
        KeyRef ref;
        synchronized (pendingTasks) {
            // Removing the entry first means a later post under the same key gets a fresh token
            // that this cancel leaves alone.
            ref = pendingTasks.remove(key);
        }
        if (ref == null) return;
        mainHandler.removeCallbacksAndMessages(ref);
    }

    private static void releaseKey(KeyRef ref) {
        synchronized (pendingTasks) {
            if (--ref.refCount == 0) {
                String key = ref.key;
                KeyRef removed = pendingTasks.remove(key);
                // If a cancel followed by a new post put a newer token under this key, that token
                // is restored.
                if (removed != ref) {
                    pendingTasks.put(key, removed);
                }
            }
        }
    }
}
