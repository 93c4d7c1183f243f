package com.solvifen.swiss.sdk.module.scan;

import android.bluetooth.BluetoothDevice;

public interface ScanListener {
    /**
     * A mic came (added) or went; a null device means every mic is gone (Bluetooth turned off).
     */
    void onScanResult(boolean added, BluetoothDevice device);
}
