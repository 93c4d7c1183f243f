package com.solvifen.util;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

/**
 * One screen-on wake lock for the whole app, held while recording, playing or updating firmware.
 */
public class WakeLockManager {
    private static final String WAKE_LOCK_TAG = "SmartMike:screen";
    private static final WakeLockManager INSTANCE = new WakeLockManager();

    private PowerManager.WakeLock wakeLock;

    public static WakeLockManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the screen bright until releaseWakeLock. The lock is not reference counted, so one
     * release frees it however often it was acquired.
     */
    @SuppressWarnings("deprecation")
    public synchronized void acquireWakeLock(Activity activity) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) activity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, WAKE_LOCK_TAG);
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    public synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
