/*
 * Flash settings: off, on, automatic, or torch left lit.
 */
package com.torbelio.cameraview.controls;

public enum Flash {
    OFF, ON, AUTO, TORCH
}
