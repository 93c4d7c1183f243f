/*
 * Darkens pixels by their distance from the frame centre, scaled so that a corner lies at about 1.
 * onPreDraw adds the offset to both edges and 1 to the end, so the fade runs from start + offset
 * to 1 + end + offset. The setters do not clamp.
 */
package com.torbelio.cameraview.filter;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;

/**
 * Darkens the corners: from the distance vignetteStart (plus offset) to 1 + vignetteEnd (plus offset) from the centre, in units of the half diagonal (0..1, end defaults to 1).
 */
public class VignetteFilter extends GlFilter {

    private float vignetteStart = 0.3f;
    private float vignetteOffset = 0f;
    private float vignetteEnd = 0f;

    public void setVignetteStart(float value) {
        vignetteStart = value;
    }

    public void setVignetteOffset(float value) {
        vignetteOffset = value;
    }

    public void setVignetteEnd(float value) {
        vignetteEnd = value;
    }

    /**
     * 0.7071 is the distance from the centre to a corner in texture units, so d is about 1 at a
     * corner. With start 0.3 and end 1, a pixel at d = 0.65 sits halfway and keeps 50% of its
     * colour. The max keeps the upper edge above the lower one, so smoothstep never gets equal
     * edges.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform float vignetteStart;\n" +
            "uniform float vignetteEnd;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    float d = distance(vTextureCoord, vec2(0.5)) / 0.7071;\n" +
            "    color.rgb *= 1.0 - smoothstep(vignetteStart, max(vignetteEnd, vignetteStart + 0.001), d);\n" +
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
        GLES20.glUniform1f(uniformLocation("vignetteStart"), vignetteStart + vignetteOffset);
        // The +1 turns vignetteEnd into a distance past the corner. End 0 makes the corners fully
        // black. End 0.5 moves the black edge to 1.5, outside the frame, so with start 0.3 a
        // corner keeps about 38%.
        GLES20.glUniform1f(uniformLocation("vignetteEnd"), vignetteEnd + vignetteOffset + 1f);
    }
}
