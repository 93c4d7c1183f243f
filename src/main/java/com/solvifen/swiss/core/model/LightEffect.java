package com.solvifen.swiss.core.model;

/**
 * Mic light effect, in the order of the light-state setting: twinkle, breathing, off.
 */
public enum LightEffect {
    TWINKLE,
    BREATHING,
    CLOSE
}
