/*
 * Runs the device manager with the MicRig mic and checks the broadcasts, vibration, service state
 * and mic commands that follow connect, drop, battery changes, record-key presses and a scene
 * preset. setUp waits for the first device broadcast, so each test starts with the mic connected
 * at position 0, and the rig is closed after each test. Checks poll until the awaited broadcast or
 * value appears, since these come from the manager's own work.
 */
package com.solvifen.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.solvifen.recording.RecordingController;
import com.solvifen.service.RecordService;
import com.solvifen.standin.MicRig;
import com.torbelio.voice.config.AppConfig;

import app.peldetia.preset.PeldetiaPresetUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's device hub with the stand-in mic, started as the app's start does it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerMicTest {
    private MicRig rig;

    @Before
    public void setUp() {
        rig = new MicRig();
        // Blocks until the connect broadcast arrives; tests that read lastBroadcast without
        // waiting depend on it.
        rig.awaitBroadcast("action_modify_device_peldetia");
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Waits for the latest broadcast of the action to carry the integer extra; -1 marks a missing
     * extra, so the values asked for must differ from it.
     */
    private Intent awaitExtra(String action, String extra, int value) {
        rig.await(() -> {
            Intent intent = rig.lastBroadcast(action);
            return intent != null && intent.getIntExtra(extra, -1) == value;
        }, action + " " + value);
        return rig.lastBroadcast(action);
    }

    /**
     * Makes the app's only listed process cached, so code that looks at running processes sees it
     * as not in the foreground.
     */
    private void appInBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = rig.app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) rig.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    @Test
    public void connectingBroadcastsTheMicName() {
        Intent intent = rig.lastBroadcast("action_modify_device_peldetia");
        assertEquals("SmartMike+", intent.getStringExtra("device_name"));
        assertTrue(intent.getBooleanExtra("connect_state", false));
        assertEquals(0, intent.getIntExtra("key_connect_pos", -1));
        assertTrue(DeviceManager.getInstance().isConnected(0));
    }

    @Test
    public void droppedMicIsBroadcastAsGone() {
        rig.mic.drop();
        rig.await(() -> !rig.lastBroadcast("action_modify_device_peldetia").getBooleanExtra("connect_state", true),
                "the drop");
        assertEquals("", rig.lastBroadcast("action_modify_device_peldetia").getStringExtra("device_name"));
        assertFalse(DeviceManager.getInstance().isConnected(0));
    }

    @Test
    public void batteryIsBroadcastAndTwentyPercentRaisesTheAlarmOnce() {
        rig.mic.setBattery(50);
        // Ordinary battery levels come as the modify broadcast, tagged with the mic's position 0.
        assertEquals(0, awaitExtra("action_battery_modify_peldetia", "key_device_battery", 50).getIntExtra("key_connect_pos", -1));
        rig.mic.setBattery(20);
        awaitExtra("action_battery_low", "key_device_battery", 20);
        Vibrator vibrator = (Vibrator) rig.app.getSystemService(Context.VIBRATOR_SERVICE);
        // Reaching 20 also vibrates with the pattern 500, 2000.
        assertArrayEquals(new long[]{500, 2000}, shadowOf(vibrator).getPattern());
        // Still low, but the alarm is not raised again before a reconnect.
        rig.mic.setBattery(10);
        awaitExtra("action_battery_modify_peldetia", "key_device_battery", 10);
        assertEquals(20, rig.lastBroadcast("action_battery_low").getIntExtra("key_device_battery", -1));
    }

    @Test
    public void recordKeyAsksTheRecordScreenToRecord() {
        rig.mic.pressRecordKey();
        assertNotNull(rig.awaitBroadcast("action_command_bulet_peldetia"));
    }

    @Test
    public void recordKeyRecordsInTheBackgroundService() throws Exception {
        // What the app's base screen sets up once a mic is there: its first mic open, the phone's
        // mic closed.
        RecordingController.getInstance().configure(rig.mic.getDevice().getName(), true, false, false, false, false,
                false, false, true);
        // Set before the press, so the press is handled with the app in the background and goes to
        // the service rather than the record screen.
        appInBackground();
        rig.mic.pressRecordKey();
        rig.awaitBroadcast("action_command_bulet_background");
        // The service already reports START by the time the background broadcast is seen.
        assertEquals(RecordService.State.START, RecordService.state);
        // The service stamps the start time and syncs the mic 500 ms after it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        RecordService service = DeviceManager.getInstance().getService();
        // More than 48000 bytes shows mic audio is reaching the service; the 1.2 s sleep then lets
        // the take run before the second press stops it.
        rig.await(() -> service.getBytesRecorded(false) > 48000, "audio from the mic");
        Thread.sleep(1200);
        rig.mic.pressRecordKey();
        rig.await(() -> RecordService.state == RecordService.State.STOP, "the recording to stop");
    }

    @Test
    public void scenePresetPushesItsSettingsToTheMic() throws Exception {
        PeldetiaPresetUtil.applyMode(AppConfig.SceneMode.FIRST_MODE.toString());
        // Default preset: noise level 2, monitor 0, mix open (a SmartMike+ takes no voice effect).
        assertEquals(Integer.valueOf(2), rig.mic.awaitCommand(34, 3000));
        assertEquals(Integer.valueOf(0), rig.mic.awaitCommand(11, 3000));
        assertEquals(Integer.valueOf(1), rig.mic.awaitCommand(132, 3000));
    }
}
