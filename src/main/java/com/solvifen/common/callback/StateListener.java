package com.solvifen.common.callback;

/**
 * Told when a connected mic is ready for use.
 */
public interface StateListener {
    void onReady();
}
