package com.torbelio.cameraview.engine;

/**
 * Tone curve written to the repeating request by Camera2Engine.
 */
public enum TonemapProfile {
    TONEMAPPROFILE_OFF,
    TONEMAPPROFILE_REC709,
    TONEMAPPROFILE_SRGB,
    TONEMAPPROFILE_LOG,
    TONEMAPPROFILE_GAMMA,
    TONEMAPPROFILE_JTVIDEO,
    TONEMAPPROFILE_JTLOG,
    TONEMAPPROFILE_JTLOG2
}
