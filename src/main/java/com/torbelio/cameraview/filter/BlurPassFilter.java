/*
 * Blurs along one axis with nine symmetric taps; one horizontal pass and one vertical pass
 * together give a two-dimensional blur. onPreDraw turns the tap spacing in pixels into a
 * texture-coordinate step along the chosen axis only.
 */
package com.torbelio.cameraview.filter;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;

/**
 * One axis of a separable Gaussian blur (9 taps), horizontal or vertical; radius is the tap
 * spacing in pixels.
 */
public class BlurPassFilter extends GlFilter {

    /**
     * The weights 0.2270 + 2 * (0.1946 + 0.1216 + 0.0541 + 0.0162) add up to 1, so a flat colour
     * comes out unchanged and overall brightness is kept.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform vec2 texelStep;\n" +
            "void main() {\n" +
            "    vec4 sum = texture2D(sTexture, vTextureCoord) * 0.2270270270;\n" +
            "    sum += texture2D(sTexture, vTextureCoord + texelStep * 1.0) * 0.1945945946;\n" +
            "    sum += texture2D(sTexture, vTextureCoord - texelStep * 1.0) * 0.1945945946;\n" +
            "    sum += texture2D(sTexture, vTextureCoord + texelStep * 2.0) * 0.1216216216;\n" +
            "    sum += texture2D(sTexture, vTextureCoord - texelStep * 2.0) * 0.1216216216;\n" +
            "    sum += texture2D(sTexture, vTextureCoord + texelStep * 3.0) * 0.0540540541;\n" +
            "    sum += texture2D(sTexture, vTextureCoord - texelStep * 3.0) * 0.0540540541;\n" +
            "    sum += texture2D(sTexture, vTextureCoord + texelStep * 4.0) * 0.0162162162;\n" +
            "    sum += texture2D(sTexture, vTextureCoord - texelStep * 4.0) * 0.0162162162;\n" +
            "    gl_FragColor = sum;\n" +
            "}\n";

    private boolean horizontal = true;
    private float radius = 1f;

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @NonNull
    @Override
    public String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    protected void onPreDraw(long timestampUs, @NonNull float[] transformMatrix) {
        super.onPreDraw(timestampUs, transformMatrix);
        float width = size != null ? size.getWidth() : 1f;
        float height = size != null ? size.getHeight() : 1f;
        // Only one component is non-zero. With radius 2 on a 1280-wide frame, a horizontal pass
        // sends (0.0015625, 0), so the outermost taps reach 4 * 2 = 8 pixels to each side.
        GLES20.glUniform2f(uniformLocation("texelStep"),
                horizontal ? radius / width : 0f, horizontal ? 0f : radius / height);
    }

    @NonNull
    @Override
    public BlurPassFilter copy() {
        BlurPassFilter copy = new BlurPassFilter();
        copy.setHorizontal(horizontal);
        copy.setRadius(radius);
        // The size is copied too, because the step is divided by it. A copy without a size would
        // fall back to 1 by 1 and step radius whole texture units per tap.
        if (size != null) copy.setSize(size.getWidth(), size.getHeight());
        return copy;
    }
}
