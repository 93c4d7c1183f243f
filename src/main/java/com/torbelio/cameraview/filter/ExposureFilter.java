/*
 * Raises or lowers the exposure of external camera frames in the fragment shader. It adds a
 * quarter of a uniform level to red, green and blue, then clamps all four channels to 0..1. Once
 * the program is linked, onCreate resolves the level uniform. Before each draw, onPreDraw uploads
 * the current value, and onDestroy drops the cached location. The level is not range-checked in
 * Java, so negative values darken the frame and large values push channels to white.
 */
package com.torbelio.cameraview.filter;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;
import com.torbelio.cameraview.base.OneParameterFilter;
import com.torbelio.cameraview.internal.GlUtils;

public class ExposureFilter extends GlFilter implements OneParameterFilter {

    /**
     * The default 0 leaves colors unchanged. Example: level 1 adds 0.25, so a channel at 0.9
     * becomes 1.15 and is clamped to 1.0. Level -2 subtracts 0.5.
     */
    private float level = 0.0f;
    private static final String fragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying highp vec2 vTextureCoord;\n" +
            " \n" +
            " uniform samplerExternalOES sTexture;\n" +
            "uniform float level;\n" +
            "\n" +
            " void modifyColor(inout vec4 color){\n" +
            "color.r=max(min(color.r,1.0),0.0);\n" +
            "color.g=max(min(color.g,1.0),0.0);\n" +
            "color.b=max(min(color.b,1.0),0.0);\n" +
            "color.a=max(min(color.a,1.0),0.0);\n" +
            " }\n" +
            "\n" +
            " void main() {\n" +
            "vec4 nColor = texture2D(sTexture,vTextureCoord);\n" +
            "vec4 deltaColor = nColor+vec4(vec3(level * 0.25),0.0);\n" +
            "modifyColor(deltaColor);\n" +
            "gl_FragColor = deltaColor;\n" +
            "}";
    private int levelLocation = -1;

    @Override
    public void onCreate(int program) {
        super.onCreate(program);
        levelLocation = GLES20.glGetUniformLocation(program, "level");
        GlUtils.checkLocation(levelLocation, "level");
    }

    @Override
    protected void onPreDraw(long timestampUs, @NonNull float[] transformMatrix) {
        super.onPreDraw(timestampUs, transformMatrix);
        GLES20.glUniform1f(levelLocation, level);
        GlUtils.checkError("glUniform1f");
    }

    @Override
    public float getParameter1() {
        return getLevel();
    }

    @Override
    public void setParameter1(float factor) {
        setLevel(factor);
    }

    public void setLevel(float level) {
        // Only stored here; the shader sees the value at the next onPreDraw.
        this.level = level;
    }

    public float getLevel() {
        return level;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        levelLocation = -1;
    }

    @NonNull
    @Override
    public String getFragmentShader() {
        return fragmentShader;
    }
}
