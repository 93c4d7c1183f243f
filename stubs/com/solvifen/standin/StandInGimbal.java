// Stand-in for the "AI Pod" BLE gimbal (a device that cannot be had): under Robolectric it makes
// the phone's BLE scanner find a device of that name, and when the app opens GATT to it, it
// connects, offers service FFE0 with the readable and writable characteristic FFE1, and takes the
// commands written there. Outside Robolectric it does nothing.
package com.solvifen.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class StandInGimbal {
    public static final String NAME = "AI Pod";
    public static final String ADDRESS = "00:11:22:33:44:66";
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    private static StandInGimbal current;
    private volatile BluetoothGatt gatt;

    private StandInGimbal() {
    }

    public static synchronized StandInGimbal register(Context context) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return null;
            }
            Object shadowApp = StandInMic.shadow(context.getApplicationContext());
            shadowApp.getClass().getMethod("grantPermissions", String[].class).invoke(shadowApp, (Object) new String[]{
                    "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
                    "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
            Object shadowAdapter = StandInMic.shadow(adapter);
            shadowAdapter.getClass().getMethod("setEnabled", boolean.class).invoke(shadowAdapter, true);
            final StandInGimbal gimbal = new StandInGimbal();
            BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
            Object shadowDevice = StandInMic.shadow(device);
            shadowDevice.getClass().getMethod("setName", String.class).invoke(shadowDevice, NAME);
            Class<?> interceptorType = Class.forName("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor");
            Object interceptor = Proxy.newProxyInstance(interceptorType.getClassLoader(), new Class<?>[]{interceptorType},
                    (proxy, method, args) -> {
                        if ("onNewGattConnection".equals(method.getName())) {
                            gimbal.onNewGatt((BluetoothGatt) args[0]);
                        }
                        return null;
                    });
            shadowDevice.getClass().getMethod("setGattConnectionInterceptor", interceptorType).invoke(shadowDevice, interceptor);

            // Advertising data: flags, then the complete local name.
            byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
            byte[] advertising = new byte[3 + 2 + name.length];
            advertising[0] = 2;
            advertising[1] = 0x01;
            advertising[2] = 0x06;
            advertising[3] = (byte) (name.length + 1);
            advertising[4] = 0x09;
            System.arraycopy(name, 0, advertising, 5, name.length);
            ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) advertising);
            ScanResult result = new ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos());
            Object shadowScanner = StandInMic.shadow(adapter.getBluetoothLeScanner());
            shadowScanner.getClass().getMethod("addScanResult", ScanResult.class).invoke(shadowScanner, result);
            current = gimbal;
            return gimbal;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in gimbal: " + e, e);
        }
    }

    public static synchronized StandInGimbal get() {
        return current;
    }

    private void onNewGatt(final BluetoothGatt newGatt) throws Exception {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        final Object shadowGatt = StandInMic.shadow(newGatt);
        shadowGatt.getClass().getMethod("addDiscoverableService", BluetoothGattService.class).invoke(shadowGatt, service);
        // The link comes up a moment after the app asked for it, as a real one does.
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(50);
                shadowGatt.getClass().getMethod("notifyConnection", String.class).invoke(shadowGatt, ADDRESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "stand-in-gimbal");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The last command the app wrote to FFE1, or null.
     */
    public byte[] getLastCommand() {
        BluetoothGatt current = gatt;
        if (current == null) {
            return null;
        }
        try {
            Object shadowGatt = StandInMic.shadow(current);
            Method latest = shadowGatt.getClass().getMethod("getLatestWrittenBytes");
            return (byte[]) latest.invoke(shadowGatt);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
