/*
 * Scales each channel's distance from 0.5 by a factor kept in 1..2, then clamps the result into
 * 0..1; onPreDraw sends the factor on every draw.
 */
package com.torbelio.cameraview.filter;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;

/**
 * Stretches colours away from mid grey: contrast 1 leaves the image, 2 doubles the distance. Values are clamped to 1..2.
 */
public class ContrastFilter extends GlFilter {

    private float contrast = 1f;

    public void setContrast(float contrast) {
        // Values below 1 are raised to 1, so this filter can only add contrast, never lower it.
        if (contrast < 1f) contrast = 1f;
        if (contrast > 2f) contrast = 2f;
        this.contrast = contrast;
    }

    public float getContrast() {
        return contrast;
    }

    /**
     * With contrast 1.5, a channel of 0.8 becomes 0.3 * 1.5 + 0.5 = 0.95, while 0.9 would give 1.1
     * and is clamped to 1.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform float contrast;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    color.rgb = clamp((color.rgb - 0.5) * contrast + 0.5, 0.0, 1.0);\n" +
            "    gl_FragColor = color;\n" +
            "}\n";

    @NonNull
    @Override
    public String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    protected void onPreDraw(long timestampUs, @NonNull float[] transformMatrix) {
        super.onPreDraw(timestampUs, transformMatrix);
        GLES20.glUniform1f(uniformLocation("contrast"), contrast);
    }
}
