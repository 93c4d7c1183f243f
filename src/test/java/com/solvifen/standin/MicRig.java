package com.solvifen.standin;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solvifen.swiss.core.SwissDeviceManager;
import com.torbelio.cameraview.CameraRig;
import com.torbelio.voice.mobile.ui.RecordActivity;
import com.torbelio.voice.recording.PermissionUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pairs the stand-in mic with the phone the app's start (KsongApplication) set up, and waits on the
 * main looper for what the mic makes happen.
 */
public final class MicRig {
    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInMic mic;

    public MicRig() {
        this("0.4.30");
    }

    /**
     * The stand-in SmartMike+ with this firmware.
     */
    public MicRig(String firmware) {
        mic = StandInMic.register(app, "SmartMike+", firmware, "SMK0A1B2C3D4", 80);
    }

    /**
     * The record screen as a user comes to it: the app's permissions granted, the phone's two
     * cameras, the screen on top of the task.
     */
    public static ActivityController<RecordActivity> openRecordScreen() {
        return openRecordScreen(null);
    }

    /** The record screen as the intent that asks for it starts it. */
    public static ActivityController<RecordActivity> openRecordScreen(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        CameraRig.addCameras("back:0", "front:1");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, RecordActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        return Robolectric.buildActivity(RecordActivity.class, intent).setup();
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

    /** Lets the app's threads run for ms while the main looper's clock moves on with them. */
    public static void settle(long ms) {
        for (long waited = 0; waited < ms; waited += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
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
