package com.solvifen.swiss.core.listener;

/**
 * Callback for a mic's battery level (percent) and its slot.
 */
public interface BatteryCallback {
    void onBatteryUpdate(int value, int pos);
}
