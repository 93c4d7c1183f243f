package com.solvifen.standin;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.sdk.SDKHelper;
import com.torbelio.record.RecordManager;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK the way the app's start does (RecordManager.init) unless this application's start
 * already has (starting it again drops what that start registered), with the stand-in mic paired,
 * and waits on the main looper for what the mic makes happen.
 */
public final class MicRig {
    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInMic mic;

    public MicRig() {
        if (SDKHelper.getContext() != app) {
            RecordManager.init(app, app.getPackageName(), null);
        }
        mic = StandInMic.register(app);
    }

    /**
     * Starts the SDK's device side directly (the app's DeviceManager does it through init) and
     * waits until the mic has told its name.
     */
    public MicRig connect() {
        SwissDeviceManager.getInstance().connect();
        await(() -> SwissDeviceManager.getInstance().isConnected(0), "the mic to connect");
        return this;
    }

    public void close() {
        SwissDeviceManager.getInstance().release();
        idle();
    }

    /**
     * Runs the main looper, its clock moving on with the time waited.
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    public void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    public Intent lastBroadcast(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        return null;
    }

    public Intent awaitBroadcast(String action) {
        await(() -> lastBroadcast(action) != null, action);
        return lastBroadcast(action);
    }
}
