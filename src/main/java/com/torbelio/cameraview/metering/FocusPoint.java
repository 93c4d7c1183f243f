package com.torbelio.cameraview.metering;

import android.graphics.PointF;

/**
 * A touched point (view coordinates) to meter on.
 */
public class FocusPoint {
    public final PointF point;

    public FocusPoint(PointF point) {
        this.point = point;
    }
}
