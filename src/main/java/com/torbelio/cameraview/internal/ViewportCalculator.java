package com.torbelio.cameraview.internal;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.size.AspectRatio;
import com.torbelio.cameraview.size.CameraSize;

/**
 * Crops a size to an aspect ratio.
 */
public class ViewportCalculator {

    /**
     * The largest centred rectangle of the given ratio inside the size. 1920x1080 cropped to 1:1
     * gives (420, 0, 1500, 1080).
     */
    @NonNull
    public static Rect computeCrop(@NonNull CameraSize size, @NonNull AspectRatio ratio) {
        int width = size.getWidth();
        int height = size.getHeight();
        float current = (float) width / height;
        float target = ratio.toFloat();
        if (Math.abs(current - target) < 0.0005f) {
            return new Rect(0, 0, width, height);
        }
        if (current > target) {
            int cropWidth = Math.round(height * target);
            int left = (width - cropWidth) / 2;
            return new Rect(left, 0, left + cropWidth, height);
        } else {
            int cropHeight = Math.round(width / target);
            int top = (height - cropHeight) / 2;
            return new Rect(0, top, width, top + cropHeight);
        }
    }
}
