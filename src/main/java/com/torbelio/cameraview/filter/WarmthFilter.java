/*
 * Adds a red offset and subtracts the same amount from blue, both proportional to warmth - 1.
 * warmth is clamped to 0..2, and green is left unchanged.
 */
package com.torbelio.cameraview.filter;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;

/**
 * Warms (above 1) or cools (below 1) the image by raising red and lowering blue; 1 leaves it, the range is 0..2.
 */
public class WarmthFilter extends GlFilter {

    private float warmth = 1f;

    public void setWarmth(float warmth) {
        this.warmth = Math.max(0f, Math.min(2f, warmth));
    }

    public float getWarmth() {
        return warmth;
    }

    /**
     * shift = (warmth - 1) * 0.1, so red and blue move by at most 0.1 across the whole range.
     * Warmth 2 gives red +0.1 and blue -0.1, and warmth 0.5 gives red -0.05 and blue +0.05.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform float warmth;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    float shift = (warmth - 1.0) * 0.1;\n" +
            "    color.rgb = clamp(color.rgb + vec3(shift, 0.0, -shift), 0.0, 1.0);\n" +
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
        GLES20.glUniform1f(uniformLocation("warmth"), warmth);
    }
}
