/*
 * Times camera start-up: onStart records elapsedRealtime, and the first completed capture logs the
 * milliseconds since then.
 */
package com.torbelio.cameraview.engine.action;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.utils.CameraLogger;

/**
 * Logs how long the engine took from its creation to the first completed capture.
 */
public class StartupAction extends CaptureAction {

    private static final CameraLogger LOG = CameraLogger.create(StartupAction.class.getSimpleName());
    private long startTime;

    @Override
    protected void onStart(@NonNull CaptureController controller) {
        // elapsedRealtime is monotonic, so the difference is not disturbed by wall-clock changes.
        startTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onCaptureCompleted(@NonNull CaptureController controller, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        LOG.i("first frame after", SystemClock.elapsedRealtime() - startTime, "ms");
        // The base class then completes the action and unregisters it from the controller.
        super.onCaptureCompleted(controller, request, result);
    }
}
