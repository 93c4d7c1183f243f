package com.torbelio.cameraview.filter;

/**
 * Named colour filters for settings lists.
 */
public enum Filters {
    NONE, BRIGHTNESS, GRAYSCALE, SHARPNESS, INVERT_COLORS, CROSS_PROCESS
}
