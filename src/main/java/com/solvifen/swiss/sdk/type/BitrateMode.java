package com.solvifen.swiss.sdk.type;

/**
 * Audio bitrate the mic streams at.
 */
public enum BitrateMode {
    LOW_BITRATE,
    MEDIUM_BITRATE,
    HIGH_BITRATE
}
