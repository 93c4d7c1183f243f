/*
 * Callback receiving code, status and level changes, plus named integer values with an optional
 * flag.
 */
package com.solvifen.swiss.listener;

public interface ControlListener {
    void onCodeChanged(int codeName);

    void onNameValue(String name, int value);

    void onNameFlagValue(String name, boolean enable, int value);

    void onStatusChanged(int status);

    void onLevelChanged(int level);
}
