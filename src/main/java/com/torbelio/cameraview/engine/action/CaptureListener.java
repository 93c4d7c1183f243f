/*
 * Declares what the engine calls on an action: start and abort drive it, addCallback asks to be
 * told when it ends, and the three capture callbacks report progress while it is registered.
 */
package com.torbelio.cameraview.engine.action;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import androidx.annotation.NonNull;

/**
 * A step run against the camera that follows the capture results.
 */
public interface CaptureListener {

    void start(@NonNull CaptureController controller);

    void abort(@NonNull CaptureController controller);

    void addCallback(@NonNull ActionCallback callback);

    void onCaptureStarted(@NonNull CaptureController controller, @NonNull CaptureRequest request);

    void onCaptureProgressed(@NonNull CaptureController controller, @NonNull CaptureRequest request, @NonNull CaptureResult result);

    void onCaptureCompleted(@NonNull CaptureController controller, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result);
}
