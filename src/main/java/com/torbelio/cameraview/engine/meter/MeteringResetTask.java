/*
 * Clears the AF, AE and AWB regions in the engine's request builder, sets the AF trigger back to
 * IDLE and completes at once, so that the engine resends the request with these values.
 */
package com.torbelio.cameraview.engine.meter;

import android.hardware.camera2.CaptureRequest;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.engine.action.CaptureAction;
import com.torbelio.cameraview.engine.action.CaptureController;

/**
 * Drops the metering regions of a touch, so the camera meters on the whole frame again.
 */
public class MeteringResetTask extends CaptureAction {

    @Override
    protected void onStart(@NonNull CaptureController controller) {
        CaptureRequest.Builder builder = controller.getCaptureRequestBuilder(this);
        if (builder != null) {
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, null);
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, null);
            builder.set(CaptureRequest.CONTROL_AWB_REGIONS, null);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        }
        // Completes even when there is no builder, so callbacks waiting on the reset are always
        // run.
        setState(STATE_COMPLETED);
    }
}
