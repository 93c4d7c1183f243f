package com.solvifen.common.media.camera.params;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Zoom and exposure of the camera the GL camera view has open, read from its parameters.
 * Without an open camera the values are 0 and the exposure list is empty.
 */
@SuppressWarnings("deprecation")
public class CameraParams {

    private static Camera.Parameters parameters;

    public static synchronized void setParameters(Camera.Parameters params) {
        parameters = params;
    }

    public static synchronized float getMaxZoom() {
        return parameters != null && parameters.isZoomSupported() ? parameters.getMaxZoom() : 0f;
    }

    public static synchronized int getZoom() {
        return parameters != null && parameters.isZoomSupported() ? parameters.getZoom() : 0;
    }

    /** Every exposure compensation step from the minimum to the maximum. */
    public static synchronized List<Integer> getExposureValues() {
        if (parameters == null) return Collections.emptyList();
        List<Integer> values = new ArrayList<>();
        for (int i = parameters.getMinExposureCompensation(); i <= parameters.getMaxExposureCompensation(); i++) {
            values.add(i);
        }
        return values;
    }

    public static synchronized int getExposure() {
        return parameters != null ? parameters.getExposureCompensation() : 0;
    }
}
