package com.solvifen.swiss.core.model;

/**
 * Twinkle pattern of the mic light.
 */
public enum LightStyle {
    TWINKLE_0,
    TWINKLE_1
}
