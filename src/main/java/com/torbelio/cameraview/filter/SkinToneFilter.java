/*
 * Adjusts every pixel in one pass. It rotates the hue in YIQ space, scales saturation around luma,
 * then adds per-channel offsets and half the lightness shift before clamping to 0..1. The setters
 * store raw values without clamping. onPreDraw sends all six values on every draw and packs the
 * red, green and blue shifts into one vec3.
 */
package com.torbelio.cameraview.filter;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;

/**
 * Shifts skin-tone colours: red/green/blue offsets, saturation, lightness and a hue rotation (shift 1 = half a turn).
 */
public class SkinToneFilter extends GlFilter {

    private float saturationShift = 0f;
    private float greenShift = 0f;
    private float redShift = 0f;
    private float blueShift = 0f;
    private float lightnessShift = 0f;
    private float hueShift = 0f;

    public void setSaturationShift(float value) {
        saturationShift = value;
    }

    public void setGreenShift(float value) {
        greenShift = value;
    }

    public void setRedShift(float value) {
        redShift = value;
    }

    public void setBlueShift(float value) {
        blueShift = value;
    }

    public void setLightnessShift(float value) {
        lightnessShift = value;
    }

    public void setHueShift(float value) {
        hueShift = value;
    }

    /**
     * GLSL fills a mat3 column by column, so the first three numbers form the first column and Y =
     * 0.299R + 0.587G + 0.114B. Rotating the I/Q pair by hueShift * pi turns the hue and keeps Y;
     * hueShift 0 gives cos 1 and sin 0, so nothing changes. saturationShift -1 gives a mix factor
     * of 0, which is plain grey. lightnessShift 1 adds 0.5 to every channel.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform vec3 rgbShift;\n" +
            "uniform float saturationShift;\n" +
            "uniform float lightnessShift;\n" +
            "uniform float hueShift;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    vec3 yiq = mat3(0.299, 0.596, 0.211, 0.587, -0.274, -0.523, 0.114, -0.322, 0.312) * color.rgb;\n" +
            "    float angle = hueShift * 3.14159265;\n" +
            "    float c = cos(angle);\n" +
            "    float s = sin(angle);\n" +
            "    yiq = vec3(yiq.x, yiq.y * c - yiq.z * s, yiq.y * s + yiq.z * c);\n" +
            "    vec3 rgb = mat3(1.0, 1.0, 1.0, 0.956, -0.272, -1.106, 0.621, -0.647, 1.703) * yiq;\n" +
            "    float luma = dot(rgb, vec3(0.299, 0.587, 0.114));\n" +
            "    rgb = mix(vec3(luma), rgb, 1.0 + saturationShift) + rgbShift + vec3(lightnessShift * 0.5);\n" +
            "    color.rgb = clamp(rgb, 0.0, 1.0);\n" +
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
        // The offsets add straight onto channels in 0..1 units, so a redShift of 0.1 raises red by
        // a tenth of full scale before the clamp.
        GLES20.glUniform3f(uniformLocation("rgbShift"), redShift, greenShift, blueShift);
        GLES20.glUniform1f(uniformLocation("saturationShift"), saturationShift);
        GLES20.glUniform1f(uniformLocation("lightnessShift"), lightnessShift);
        GLES20.glUniform1f(uniformLocation("hueShift"), hueShift);
    }
}
