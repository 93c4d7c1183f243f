/*
 * Smooths and whitens a camera frame in one fragment pass. Params holds the two values clamped to
 * 0..1. Each draw, onPreDraw sends them to the shader together with a one-pixel step, and callers
 * can skip the filter through isActive when both values are zero. The shader compares 24
 * neighbours with the centre colour and lowers each neighbour's weight as its colour distance
 * grows. It then applies a log curve for whitening.
 */
package com.torbelio.cameraview.filter;

import android.content.Context;
import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;

/**
 * Single-pass beauty: smooths skin by averaging neighbours whose colour is close to the centre
 * (edges keep their detail) and whitens by lifting the colour towards white. Smoothness and
 * whiteness run 0..1; both 0 leave the image unchanged.
 */
public class BeautyFilter extends GlFilter {

    /**
     * A neighbour's weight w falls from 1 at colour distance 0 to 0 at distance 0.15, so a
     * neighbour that differs by 0.2 adds nothing. Neighbours are sampled two pixels apart, so the
     * 5 by 5 grid spans 9 pixels. Whitening maps v to log(v*4w+1)/log(4w+1), which keeps 0 and 1
     * fixed and lifts the middle: with whiteness 1, v = 0.5 becomes log(3)/log(5), about 0.68. The
     * whiteness > 0 test avoids log(1)/log(1), which is 0/0 at zero.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform vec2 stepSize;\n" +
            "uniform float smoothness;\n" +
            "uniform float whiteness;\n" +
            "void main() {\n" +
            "    vec4 center = texture2D(sTexture, vTextureCoord);\n" +
            "    vec3 sum = center.rgb;\n" +
            "    float weights = 1.0;\n" +
            "    for (int i = -2; i <= 2; i++) {\n" +
            "        for (int j = -2; j <= 2; j++) {\n" +
            "            if (i == 0 && j == 0) continue;\n" +
            "            vec3 c = texture2D(sTexture, vTextureCoord + vec2(float(i), float(j)) * stepSize * 2.0).rgb;\n" +
            "            float w = 1.0 - smoothstep(0.0, 0.15, distance(c, center.rgb));\n" +
            "            sum += c * w;\n" +
            "            weights += w;\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 smoothed = mix(center.rgb, sum / weights, smoothness);\n" +
            "    vec3 white = log(smoothed * (whiteness * 4.0) + 1.0) / log(whiteness * 4.0 + 1.0);\n" +
            "    gl_FragColor = vec4(whiteness > 0.0 ? white : smoothed, center.a);\n" +
            "}\n";

    /** The two beauty values. */
    public static class Params {
        private float smoothness = 0f;
        private float whiteness = 0f;

        public void setSmoothness(float smoothness) {
            // Clamps to 0..1, so 1.5 becomes 1 and -0.2 becomes 0; setWhiteness does the same.
            this.smoothness = Math.max(0f, Math.min(1f, smoothness));
        }

        public void setWhiteness(float whiteness) {
            this.whiteness = Math.max(0f, Math.min(1f, whiteness));
        }

        public float getSmoothness() {
            return smoothness;
        }

        public float getWhiteness() {
            return whiteness;
        }
    }

    private Params params = new Params();
    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    /** Back to no smoothing and no whitening. */
    public void reset() {
        // Swaps in a new Params object instead of zeroing the fields, so a Params reference taken
        // earlier from getParams no longer changes this filter.
        params = new Params();
    }

    @NonNull
    public Params getParams() {
        return params;
    }

    /** True when the filter changes the image. */
    public boolean isActive() {
        return params.smoothness > 0f || params.whiteness > 0f;
    }

    @NonNull
    @Override
    public String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    protected void onPreDraw(long timestampUs, @NonNull float[] transformMatrix) {
        super.onPreDraw(timestampUs, transformMatrix);
        // Without a size the step is a whole texture unit (1/1). At 1920 by 1080 it is one pixel,
        // about 0.00052 by 0.00093.
        float width = size != null ? size.getWidth() : 1f;
        float height = size != null ? size.getHeight() : 1f;
        GLES20.glUniform2f(uniformLocation("stepSize"), 1f / width, 1f / height);
        GLES20.glUniform1f(uniformLocation("smoothness"), params.smoothness);
        GLES20.glUniform1f(uniformLocation("whiteness"), params.whiteness);
    }

    @NonNull
    @Override
    public BeautyFilter copy() {
        BeautyFilter copy = new BeautyFilter();
        // The copy shares the Context and goes through the setters, so its values pass the same
        // clamp.
        copy.init(context);
        copy.params.setSmoothness(params.smoothness);
        copy.params.setWhiteness(params.whiteness);
        return copy;
    }
}
