/*
 * Holds a finished picture as read-only values. The engine fills the mutable Stub while capturing,
 * and the constructor copies the Stub's values into final fields that the getters return. Later
 * changes to Stub fields do not reach the result. The data array is shared by reference rather
 * than copied, so writes into that array still show through getData.
 */
package com.torbelio.cameraview;

import android.location.Location;

import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.controls.PictureFormat;
import com.torbelio.cameraview.size.CameraSize;

/**
 * A taken picture: encoded data and how to show it.
 */
public class PictureResult {

    /** Filled by the engine while the picture is taken. */
    public static class Stub {
        public boolean isSnapshot;
        public Location location;
        public int rotation;
        public CameraSize size;
        public CameraFacing facing;
        public byte[] data;
        public PictureFormat format;
    }

    private final boolean isSnapshot;
    private final int rotation;
    private final CameraSize size;
    private final CameraFacing facing;
    private final byte[] data;
    private final PictureFormat format;

    public PictureResult(Stub stub) {
        isSnapshot = stub.isSnapshot;
        rotation = stub.rotation;
        size = stub.size;
        facing = stub.facing;
        data = stub.data;
        format = stub.format;
    }

    public boolean isSnapshot() {
        return isSnapshot;
    }

    public int getRotation() {
        return rotation;
    }

    public CameraSize getSize() {
        return size;
    }

    public CameraFacing getFacing() {
        return facing;
    }

    public byte[] getData() {
        return data;
    }

    public PictureFormat getFormat() {
        return format;
    }
}
