/*
 * Keeps the set of mic addresses currently reported as present and turns the bonded-device list
 * and link broadcasts into added or removed callbacks. start() first undoes any earlier
 * registration and clears the set. It then registers for link and adapter-state broadcasts on the
 * SDK context and posts the bonded scan to the main looper. stop() unregisters the receiver. Both
 * the broadcast receiver and the posted scan call report on the main thread.
 */
package com.solvifen.swiss.sdk.module.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.solvifen.swiss.sdk.SDKHelper;
import com.solvifen.swiss.sdk.config.Uuids;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds mics among the bonded devices (those offering the serial port service) when started, then
 * follows their links coming and going. Results are delivered on the main thread.
 */
public class DefaultDeviceScanner implements DeviceScanner {
    /**
     * Main-looper handler: the bonded scan runs on it, so its reports come on the main thread,
     * like broadcasts registered without a handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanListener listener;
    /**
     * Addresses reported as added and not yet removed; a repeated connect or disconnect broadcast
     * for the same mic is therefore silent.
     */
    private final Set<String> present = new HashSet<>();
    /**
     * The context the receiver is registered on, or null when it is not registered; stop() acts
     * only while it is set.
     */
    private Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a change to STATE_OFF matters: it reports a null device, which clears every
            // present mic at once. Other adapter states are ignored.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    report(false, null);
                }
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Link events from devices that do not offer the serial port service, or whose UUID
            // list is not cached, are dropped.
            if (device == null || !isMic(device)) {
                return;
            }
            // Only two device actions are registered, so any action other than ACL_CONNECTED here
            // is a disconnect.
            report(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action), device);
        }
    };

    @Override
    public void start() {
        // Undoes an earlier registration first, so start() can be called again without registering
        // the receiver twice.
        stop();
        present.clear();
        context = SDKHelper.getContext();
        // Without an initialised SDK there is no context, so nothing is registered or scanned and
        // no results ever come.
        if (context == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
        // Posted, so a listener set right after start() still gets the bonded mics.
        handler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // With no adapter, or with Bluetooth off, the bonded scan is skipped; link
                // broadcasts are still received.
                if (adapter == null || !adapter.isEnabled()) {
                    return;
                }
                try {
                    for (BluetoothDevice device : adapter.getBondedDevices()) {
                        if (isMic(device)) {
                            report(true, device);
                        }
                    }
                } catch (SecurityException e) {
                    // Without Bluetooth permission the bonded scan ends here; mics already
                    // reported stay in the set.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void stop() {
        if (context != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException;
                // it is ignored so that stop() can be called repeatedly.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
            context = null;
        }
    }

    @Override
    public void setScanListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Each mic is reported once when it comes and once when it goes.
     */
    private void report(boolean added, BluetoothDevice device) {
        // A null device clears the set and is always passed on, meaning every mic is gone.
        // Otherwise the callback is skipped when the set did not change: a second connect for the
        // same address finds it already present and returns.
        if (device == null) {
            present.clear();
        } else if (added ? !present.add(device.getAddress()) : !present.remove(device.getAddress())) {
            return;
        }
        // Results that arrive while no listener is set are not queued, so they are lost.
        if (listener != null) {
            listener.onScanResult(added, device);
        }
    }

    private static boolean isMic(BluetoothDevice device) {
        try {
            // getUuids returns the cached service UUIDs and can return null; in that case the
            // device is not taken as a mic.
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null) {
                return false;
            }
            for (ParcelUuid uuid : uuids) {
                if (Uuids.SPP_UUID.equals(uuid.getUuid())) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            // A device whose UUIDs cannot be read without permission counts as not being a mic.
            e.printStackTrace();
        }
        return false;
    }
}
