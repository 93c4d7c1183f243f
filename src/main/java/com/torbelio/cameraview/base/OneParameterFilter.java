package com.torbelio.cameraview.base;

/**
 * A filter with one tunable value.
 */
public interface OneParameterFilter {
    float getParameter1();

    void setParameter1(float value);
}
