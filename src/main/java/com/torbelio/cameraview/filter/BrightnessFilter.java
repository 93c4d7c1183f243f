/*
 * Brightens external camera frames by multiplying every sampled RGBA component, alpha included, by
 * a uniform factor kept between 1 and 2. Once the program is linked, onCreate looks up that
 * uniform. Before every draw, onPreDraw uploads the current factor. The setters only change the
 * field, so a new value shows from the next draw. The one-parameter interface offsets the factor
 * by one, so callers work in 0 to 1.
 */
package com.torbelio.cameraview.filter;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;
import com.torbelio.cameraview.base.OneParameterFilter;

public class BrightnessFilter extends GlFilter implements OneParameterFilter {

    /**
     * Starts at the top of the range, so getParameter1 reports 1 until a value is set.
     */
    private float brightness = 2.0f;
    private static final String fragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform float brightness;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "  vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "  gl_FragColor = brightness * color;\n" +
            "}\n";
    private int brightnessLocation = -1;

    @Override
    public void onCreate(int program) {
        super.onCreate(program);
        brightnessLocation = GLES20.glGetUniformLocation(program, "brightness");
        com.otaliastudios.opengl.core.Egloo.checkGlProgramLocation(brightnessLocation, "brightness");
    }

    @Override
    protected void onPreDraw(long timestampUs, @NonNull float[] transformMatrix) {
        super.onPreDraw(timestampUs, transformMatrix);
        GLES20.glUniform1f(brightnessLocation, brightness);
        com.otaliastudios.opengl.core.Egloo.checkGlError("glUniform1f");
    }

    @Override
    public void setParameter1(float factor) {
        // Example: factor 0.5 gives brightness 1.5. Factor -0.3 gives 0.7, which setBrightness
        // clamps to 1, so getParameter1 then reports 0, not the value passed.
        setBrightness(factor + 1f);
    }

    @Override
    public float getParameter1() {
        return getBrightness() - 1f;
    }

    public void setBrightness(float brightness) {
        if (brightness < 1f) brightness = 1f;
        if (brightness > 2f) brightness = 2f;
        this.brightness = brightness;
    }

    public float getBrightness() {
        return brightness;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting to -1 means the location must be looked up again by onCreate after the program
        // is recreated.
        brightnessLocation = -1;
    }

    @NonNull
    @Override
    public String getFragmentShader() {
        return fragmentShader;
    }
}
