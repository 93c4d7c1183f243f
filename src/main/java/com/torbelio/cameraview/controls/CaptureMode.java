/*
 * Two capture modes: still pictures or video recording.
 */
package com.torbelio.cameraview.controls;

public enum CaptureMode {
    PICTURE, VIDEO
}
