/*
 * Shifts the colour balance by adding a constant offset to each channel. Temperature moves red
 * against blue, and tint moves green against red and blue. Both values are clamped to -1..1 and
 * sent on every draw.
 */
package com.torbelio.cameraview.filter;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;

/**
 * Colour temperature (-1 cool .. 1 warm) along red/blue and tint (-1 green .. 1 magenta).
 */
public class TemperatureFilter extends GlFilter {

    private float temperature = 0f;
    private float tint = 0f;

    public void setTemperature(float temperature) {
        this.temperature = Math.max(-1f, Math.min(1f, temperature));
    }

    public void setTint(float tint) {
        this.tint = Math.max(-1f, Math.min(1f, tint));
    }

    /**
     * At temperature 1 and tint 0 the offsets are (+0.2, 0, -0.2). At tint 1 and temperature 0
     * they are (+0.1, -0.2, +0.1), which lowers green and raises red and blue. The 0..1 clamp is
     * applied last.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform float temperature;\n" +
            "uniform float tint;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    color.rgb = clamp(color.rgb + vec3(temperature * 0.2 + tint * 0.1, -tint * 0.2, -temperature * 0.2 + tint * 0.1), 0.0, 1.0);\n" +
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
        GLES20.glUniform1f(uniformLocation("temperature"), temperature);
        GLES20.glUniform1f(uniformLocation("tint"), tint);
    }
}
