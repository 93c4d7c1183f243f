/*
 * Encodings a picture can use: JPEG or raw DNG.
 */
package com.torbelio.cameraview.controls;

public enum PictureFormat {
    JPEG, DNG
}
