/*
 * White-balance presets; AUTO leaves the choice to the camera.
 */
package com.torbelio.cameraview.controls;

public enum WhiteBalance {
    AUTO, INCANDESCENT, FLUORESCENT, DAYLIGHT, CLOUDY
}
