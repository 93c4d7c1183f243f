/*
 * Adds a scaled Laplacian to each pixel: four times the centre minus its four direct neighbours,
 * weighted by sharpness, which the setter clamps to 0..1. onPreDraw sends the sharpness and a
 * one-pixel step so that the neighbours are the adjacent pixels.
 */
package com.torbelio.cameraview.filter;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;

/**
 * Sharpens with a 4-neighbour Laplacian; sharpness 0 leaves the image, 1 adds the full edge.
 */
public class SharpenFilter extends GlFilter {

    private float sharpness = 0f;

    public void setSharpness(float sharpness) {
        this.sharpness = Math.max(0f, Math.min(1f, sharpness));
    }

    public float getSharpness() {
        return sharpness;
    }

    /**
     * On flat areas 4 * centre - sum is 0, so nothing changes. With a centre of 0.6 and neighbours
     * 0.4, 0.6, 0.6 and 0.6, the term is 0.2, and sharpness 1 turns the centre into 0.8.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform float sharpness;\n" +
            "uniform vec2 stepSize;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    vec3 sum = texture2D(sTexture, vTextureCoord + vec2(stepSize.x, 0.0)).rgb\n" +
            "            + texture2D(sTexture, vTextureCoord - vec2(stepSize.x, 0.0)).rgb\n" +
            "            + texture2D(sTexture, vTextureCoord + vec2(0.0, stepSize.y)).rgb\n" +
            "            + texture2D(sTexture, vTextureCoord - vec2(0.0, stepSize.y)).rgb;\n" +
            "    color.rgb = clamp(color.rgb + sharpness * (4.0 * color.rgb - sum), 0.0, 1.0);\n" +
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
        // Without a size the step is 1, a whole texture unit, so the four samples are not adjacent
        // pixels.
        float width = size != null ? size.getWidth() : 1f;
        float height = size != null ? size.getHeight() : 1f;
        GLES20.glUniform1f(uniformLocation("sharpness"), sharpness);
        GLES20.glUniform2f(uniformLocation("stepSize"), 1f / width, 1f / height);
    }
}
