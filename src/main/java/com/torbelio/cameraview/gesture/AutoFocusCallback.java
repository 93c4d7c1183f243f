package com.torbelio.cameraview.gesture;

import android.graphics.PointF;

/**
 * Told when a touch focus starts and ends.
 */
public interface AutoFocusCallback {
    void onAutoFocusStart(PointF point);

    void onAutoFocusEnd(boolean success, PointF point);
}
