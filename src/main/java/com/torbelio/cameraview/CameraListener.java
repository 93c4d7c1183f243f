/*
 * Base class for receiving CameraView events: a subclass overrides only the callbacks it needs.
 * CameraView calls these from runnables posted to its main-thread handler, looping over its
 * registered listeners in the order they were added.
 */
package com.torbelio.cameraview;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Events of a CameraView, delivered on the main thread. Every method does nothing by default.
 */
public abstract class CameraListener {

    public void onCameraOpened(@NonNull CameraInfo info) {
    }

    public void onCameraClosed() {
    }

    public void onCameraError(@NonNull CameraException exception) {
    }

    public void onPictureTaken(@NonNull PictureResult result) {
    }

    public void onVideoTaken(@NonNull VideoResult result) {
    }

    public void onOrientationChanged(int orientation) {
    }

    public void onAutoFocusStart(@NonNull PointF point) {
    }

    public void onAutoFocusEnd(boolean successful, @NonNull PointF point) {
    }

    /**
     * CameraView always reports bounds {0, 1} for zoom, the range its pinch handler clamps to.
     */
    public void onZoomChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers) {
    }

    public void onExposureCorrectionChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers) {
    }

    /** realtimeNs: SystemClock.elapsedRealtimeNanos() when the recording started. */
    public void onVideoRecordingStart(long realtimeNs) {
    }

    public void onVideoRecordingEnd() {
    }

    public void onRecordingProgress(int progress) {
    }

    public void onVideoBitrateChanged(int bitRate) {
    }
}
