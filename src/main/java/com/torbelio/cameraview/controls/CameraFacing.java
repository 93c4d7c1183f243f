package com.torbelio.cameraview.controls;

/**
 * The lens a camera slot opens: the front camera, or one of the back cameras (main, wide, tele).
 */
public enum CameraFacing {
    FRONT, BACK_NORMAL, BACK_WIDE, BACK_TELE
}
