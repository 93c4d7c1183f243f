package com.torbelio.cameraview.engine.offset;

import com.torbelio.cameraview.controls.CameraFacing;

/**
 * Rotations between the references: BASE (natural device orientation), SENSOR (camera sensor),
 * VIEW (display rotation of the preview) and OUTPUT (device orientation of the taken media).
 * Angles are clockwise degrees in 0, 90, 180, 270.
 */
public class Angles {

    private CameraFacing facing = null;
    private int sensorOffset = 0;
    private int displayOffset = 0;
    private int deviceOrientation = 0;

    /** Forgets the facing so the next setSensorOffset defines the primary camera. */
    public void reset() {
        facing = null;
    }

    /** The first call after reset() sets the primary camera: its facing and sensor rotation. */
    public void setSensorOffset(CameraFacing facing, int sensorOffset) {
        if (this.facing != null) return;
        check(sensorOffset);
        this.facing = facing;
        // A front sensor is seen mirrored, so its rotation counts the other way round.
        this.sensorOffset = facing == CameraFacing.FRONT ? sanitize(360 - sensorOffset) : sensorOffset;
    }

    public void setDisplayOffset(int displayOffset) {
        check(displayOffset);
        this.displayOffset = displayOffset;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        check(deviceOrientation);
        this.deviceOrientation = deviceOrientation;
    }

    private void check(int value) {
        if (value != 0 && value != 90 && value != 180 && value != 270) {
            throw new IllegalStateException("This value is not sanitized: " + value);
        }
    }

    public int offset(Reference from, Reference to, Axis axis) {
        int offset = absoluteOffset(from, to);
        if (axis == Axis.RELATIVE_TO_SENSOR && facing == CameraFacing.FRONT) {
            offset = sanitize(360 - offset);
        }
        return offset;
    }

    private int absoluteOffset(Reference from, Reference to) {
        if (from == to) return 0;
        if (to == Reference.BASE) return sanitize(360 - absoluteOffset(to, from));
        if (from == Reference.BASE) {
            switch (to) {
                case VIEW:
                    return sanitize(360 - displayOffset);
                case OUTPUT:
                    return sanitize(deviceOrientation);
                case SENSOR:
                    return sanitize(360 - sensorOffset);
                default:
                    throw new RuntimeException("Unknown reference: " + to);
            }
        }
        return sanitize(absoluteOffset(Reference.BASE, to) - absoluteOffset(Reference.BASE, from));
    }

    /** True when the two references have width and height swapped. */
    public boolean flip(Reference from, Reference to) {
        return offset(from, to, Axis.ABSOLUTE) % 180 != 0;
    }

    private int sanitize(int value) {
        return (value + 360) % 360;
    }
}
