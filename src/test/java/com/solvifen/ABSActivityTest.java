/*
 * Checks under Robolectric that an ABSActivity subclass receives the app-scoped low-storage and
 * low-battery broadcasts. Screen records the callbacks of interest as strings; the test sends both
 * broadcasts, drains the main looper and compares the recorded order.
 */
package com.solvifen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solvifen.AppConstants.ActionNames;
import com.solvifen.AppConstants.IntentKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens' base: the device manager's broadcasts reach the screen that is open, among them
 * the low-storage guard and the low-battery alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class ABSActivityTest {

    /**
     * Stubs the abstract members; only the storage and battery callbacks record anything.
     */
    public static class Screen extends ABSActivity {
        final List<String> events = new ArrayList<>();

        @Override public void initView() { }
        @Override public void initData() { }
        @Override public void jumpToRecordActivity(boolean autoRecord) { }
        @Override public boolean isRecordAudio(String className) { return false; }
        @Override public void onDeviceModify(String deviceName, boolean connectState, int batteryInfo) { }
        @Override public void onLowBattery(String message) { events.add("low battery: " + message); }
        @Override public void onBatteryValue(int battery, int connect) { events.add("battery " + battery + " on " + connect); }
        @Override public void onLackStorage() { events.add("lack storage"); }
    }

    @Test
    public void lowStorageAndLowBatteryBroadcastsReachTheScreen() {
        // setup runs the activity through create, start and resume, so any receivers the base
        // registers in those steps are in place.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        screen.sendBroadcast(new Intent(ActionNames.ACTION_USABLE_SPACE).setPackage(screen.getPackageName()));
        screen.sendBroadcast(new Intent(ActionNames.ACTION_BATTERY_LOW).setPackage(screen.getPackageName())
                .putExtra(IntentKeys.KEY_DEVICE_BATTERY, 20).putExtra(IntentKeys.KEY_CONNECT_POS, 1));
        // Delivers the queued broadcasts; without this, events would still be empty at the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();

        // One battery broadcast with extras 20 and 1 yields two callbacks in this order, after the
        // storage event.
        assertEquals(List.of("lack storage", "low battery: Low battery on the microphone", "battery 20 on 1"),
                screen.events);
    }
}
