/*
 * Pushes every pixel's colour away from its luma by a factor of 1.25 and clamps the result to
 * 0..1. No setter exists, so the factor stays at 1.25.
 */
package com.torbelio.cameraview.filter;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;

/**
 * Scales the saturation of every pixel by the same factor (1.25).
 */
public class HsvUniformSaturationFilter extends GlFilter {

    private float saturation = 1.25f;

    /**
     * mix(luma, colour, 1.25) equals luma + 1.25 * (colour - luma). For (0.6, 0.4, 0.4) the luma
     * is about 0.46, red becomes about 0.64 and green and blue about 0.39.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform float saturation;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
            "    color.rgb = clamp(mix(vec3(luma), color.rgb, saturation), 0.0, 1.0);\n" +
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
        GLES20.glUniform1f(uniformLocation("saturation"), saturation);
    }
}
