package com.solvifen.swiss.control;

import com.solvifen.swiss.device.DeviceConnection;

/**
 * The side a relay reports to and connects through (the SDK's device manager).
 */
public interface SwitchController {
    void updateProgress(double value, int index);

    void onCodeChanged(int code);

    void onTimeChanged(long time);

    void onRangeChanged(long first, long second);

    <T> void dispatchValue(DeviceConnection conn, int param, T value);

    void connect();

    void disconnect();
}
