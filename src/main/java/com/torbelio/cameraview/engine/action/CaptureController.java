package com.torbelio.cameraview.engine.action;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What capture actions may use of the engine: the active camera's characteristics, request
 * builder and last result, one-off captures, and the listener list that feeds them results.
 */
public interface CaptureController {

    CameraCharacteristics getCharacteristics(@NonNull CaptureListener action);

    CaptureRequest.Builder getCaptureRequestBuilder(@NonNull CaptureListener action);

    @Nullable
    TotalCaptureResult getLastCaptureResult(@NonNull CaptureListener action);

    void captureWithBuilder(@NonNull CaptureListener action, @NonNull CaptureRequest.Builder builder) throws CameraAccessException;

    void addActionListener(@NonNull CaptureListener action);

    void removeActionListener(@NonNull CaptureListener action);

    /** Called when an action changed the builder and finished; the engine resends the request. */
    void onActionCompleted(@NonNull CaptureListener action);
}
