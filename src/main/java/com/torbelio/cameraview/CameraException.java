/*
 * Carries a camera failure as an unchecked exception that holds an integer reason code and,
 * optionally, the underlying cause. isUnrecoverable splits the codes into those that end the
 * camera session and those that leave it usable.
 */
package com.torbelio.cameraview;

/**
 * A camera failure. Reasons: 0 unknown, 1 failed to connect, 2 failed to start preview,
 * 3 disconnected, 4 picture failed, 5 video failed.
 */
public class CameraException extends RuntimeException {

    public static final int REASON_UNKNOWN = 0;
    public static final int REASON_FAILED_TO_CONNECT = 1;
    public static final int REASON_FAILED_TO_START_PREVIEW = 2;
    public static final int REASON_DISCONNECTED = 3;
    public static final int REASON_PICTURE_FAILED = 4;
    public static final int REASON_VIDEO_FAILED = 5;

    private final int reason;

    public CameraException(int reason) {
        super();
        this.reason = reason;
    }

    public CameraException(Throwable cause, int reason) {
        super(cause);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }

    /** Unrecoverable reasons close the camera. */
    public boolean isUnrecoverable() {
        // Only codes 1, 2 and 3 return true; unknown (0), picture (4), video (5) and any other
        // integer return false.
        return reason == REASON_FAILED_TO_CONNECT || reason == REASON_FAILED_TO_START_PREVIEW
                || reason == REASON_DISCONNECTED;
    }

    @Override
    public String toString() {
        return "CameraException(reason=" + reason + ", cause=" + getCause() + ")";
    }
}
