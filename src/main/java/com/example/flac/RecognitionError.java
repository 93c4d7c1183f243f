/*
 * Reasons a recognition run is reported as failed to its callback.
 */
package com.example.flac;

public enum RecognitionError {
    NO_SOUND,
    NETWORK_DIFFERENCE,
    UNKNOWN_ERROR,
    WAV_COMPILE_FLAC_ERROR
}
