package com.torbelio.cameraview.gl;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;

/**
 * Last stage of a filter group: copies the result of the previous stages to the output surface.
 */
public class OutputFilter extends GlFilter {
    @NonNull
    @Override
    public String getFragmentShader() {
        return DEFAULT_FRAGMENT_SHADER;
    }
}
