/*
 * Preview grid overlay: none, or a three-by-three grid.
 */
package com.torbelio.cameraview.controls;

public enum GridMode {
    OFF, DRAW_3X3
}
