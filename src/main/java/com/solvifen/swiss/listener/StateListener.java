/*
 * Callback pair reporting active-state changes and NoiseLevel mode changes, each with an integer
 * code.
 */
package com.solvifen.swiss.listener;

import com.solvifen.swiss.core.model.NoiseLevel;

public interface StateListener {

    void onActiveChanged(boolean isActive, int code);

    void onModeChanged(NoiseLevel mode, int code);
}
