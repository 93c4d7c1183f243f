/*
 * Raises saturation by a factor that shrinks as the spread between a pixel's largest and smallest
 * channel grows. strength has no setter and is sent as 0.5 on every draw.
 */
package com.torbelio.cameraview.filter;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;

/**
 * Raises the saturation of dull pixels more than that of already saturated ones (vibrance).
 */
public class HsvVariableSaturationFilter extends GlFilter {

    private float strength = 0.5f;

    /**
     * factor = 1 + strength * (1 - (max - min)). A near-grey pixel gets close to 1.5, a pixel with
     * spread 0.6 gets 1.2, and a fully saturated pixel with spread 1 gets 1 and stays as it is.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform float strength;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    float maxC = max(color.r, max(color.g, color.b));\n" +
            "    float minC = min(color.r, min(color.g, color.b));\n" +
            "    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
            "    float factor = 1.0 + strength * (1.0 - (maxC - minC));\n" +
            "    color.rgb = clamp(mix(vec3(luma), color.rgb, factor), 0.0, 1.0);\n" +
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
        GLES20.glUniform1f(uniformLocation("strength"), strength);
    }
}
