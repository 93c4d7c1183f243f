/*
 * HDR capture is one of two states: off or on.
 */
package com.torbelio.cameraview.controls;

public enum Hdr {
    OFF, ON
}
