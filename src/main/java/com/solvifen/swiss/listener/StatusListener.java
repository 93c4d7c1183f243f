package com.solvifen.swiss.listener;

/**
 * Callback for an on/off status of the device, such as whether it reports music playing.
 */
public interface StatusListener {
    void onStatusChanged(boolean status);
}
