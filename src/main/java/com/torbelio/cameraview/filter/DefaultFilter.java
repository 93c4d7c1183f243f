package com.torbelio.cameraview.filter;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;

/**
 * Pass-through stage a recorder installs as its default group content.
 */
public class DefaultFilter extends GlFilter {
    @NonNull
    @Override
    public String getFragmentShader() {
        return DEFAULT_FRAGMENT_SHADER;
    }
}
