package com.torbelio.cameraview.filter;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;

/**
 * Draws the camera frame unchanged; the state of a view without a chosen filter.
 */
public class NoFilter extends GlFilter {
    @NonNull
    @Override
    public String getFragmentShader() {
        return DEFAULT_FRAGMENT_SHADER;
    }
}
