/*
 * The four frames Angles converts rotations between, using BASE as the pivot.
 */
package com.torbelio.cameraview.engine.offset;

public enum Reference {
    BASE, SENSOR, VIEW, OUTPUT
}
