/*
 * Tells Angles.offset whether to mirror an angle for a front camera.
 */
package com.torbelio.cameraview.engine.offset;

public enum Axis {
    ABSOLUTE, RELATIVE_TO_SENSOR
}
