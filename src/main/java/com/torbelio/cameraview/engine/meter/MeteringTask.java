/*
 * onStart edits the request builder it shares with the engine, sends one capture that carries the
 * START trigger, then puts IDLE back into the builder. Each completed result is then checked for
 * its AF state until focus locks, and isSuccessful tells whether it locked in focus. isSuccessful
 * only has meaning once the action is completed.
 */
package com.torbelio.cameraview.engine.meter;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbelio.cameraview.engine.action.CaptureAction;
import com.torbelio.cameraview.engine.action.CaptureController;
import com.torbelio.cameraview.metering.FocusPoint;

/**
 * Meters on the given regions: writes them as AF, AE and AWB regions (as many as the camera
 * allows), triggers an autofocus scan and completes when the lens locks. With resetOnly the
 * current regions stay and only the scan is triggered (before a picture).
 */
public class MeteringTask extends CaptureAction {

    private final FocusPoint point;
    private final boolean resetOnly;
    private final MeteringRectangle[] regions;
    /**
     * Set true by a FOCUSED_LOCKED result or by a camera without autofocus; false otherwise.
     */
    private boolean successful = false;

    public MeteringTask(@NonNull CaptureController controller, @Nullable FocusPoint point,
                        boolean resetOnly, @Nullable MeteringRectangle[] regions) {
        this.point = point;
        this.resetOnly = resetOnly;
        this.regions = regions;
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    protected void onStart(@NonNull CaptureController controller) {
        CaptureRequest.Builder builder = controller.getCaptureRequestBuilder(this);
        CameraCharacteristics characteristics = controller.getCharacteristics(this);
        // With no builder or no characteristics there is nothing to meter, so the action completes
        // at once with successful still false.
        if (builder == null || characteristics == null) {
            setState(STATE_COMPLETED);
            return;
        }
        if (!resetOnly && regions != null) {
            // A camera that reports no maximum, or 0, for a metering kind gets no regions of that
            // kind. Setting AF regions also switches AF to AUTO, the mode in which a trigger runs
            // a single scan.
            if (maxRegions(characteristics, CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0) {
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            }
            if (maxRegions(characteristics, CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0) {
                builder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
            }
            if (maxRegions(characteristics, CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) > 0) {
                builder.set(CaptureRequest.CONTROL_AWB_REGIONS, regions);
            }
        }
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        // If this capture fails, the exception is ignored and the action ends only when a later
        // result locks focus.
        try {
            controller.captureWithBuilder(this, builder);
        } catch (CameraAccessException ignored) {
        }
        // The trigger is sent once; the repeating request keeps IDLE.
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
    }

    /**
     * A missing key counts as 0 regions allowed.
     */
    private static int maxRegions(CameraCharacteristics characteristics, CameraCharacteristics.Key<Integer> key) {
        Integer value = characteristics.get(key);
        return value == null ? 0 : value;
    }

    @Override
    public void onCaptureCompleted(@NonNull CaptureController controller, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        // Handled before the switch, because switching on a null Integer would throw
        // NullPointerException.
        if (afState == null || Integer.valueOf(CaptureResult.CONTROL_AF_MODE_OFF).equals(result.get(CaptureResult.CONTROL_AF_MODE))) {
            // No autofocus on this camera (a fixed-focus one stays INACTIVE): the regions alone
            // are the metering.
            successful = true;
            setState(STATE_COMPLETED);
            return;
        }
        // Overrides the base rule, so a plain completed capture does not end the action. Scanning
        // and other unlocked states fall to default, and the action waits for the next result.
        switch (afState) {
            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                successful = true;
                setState(STATE_COMPLETED);
                break;
            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                // Locked but out of focus still ends the metering; the failure shows only through
                // isSuccessful.
                successful = false;
                setState(STATE_COMPLETED);
                break;
            default:
                break;
        }
    }
}
