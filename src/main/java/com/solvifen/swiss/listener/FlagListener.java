/*
 * Callback pair reporting enabled and mute changes, each with an integer code.
 */
package com.solvifen.swiss.listener;

public interface FlagListener {
    void onEnabledChanged(boolean enabled, int code);

    void onMuteChanged(boolean mute, int code);
}
