package com.torbelio.cameraview.base;

/**
 * A filter with a second tunable value.
 */
public interface TwoParameterFilter extends OneParameterFilter {
    float getParameter2();

    void setParameter2(float value);
}
