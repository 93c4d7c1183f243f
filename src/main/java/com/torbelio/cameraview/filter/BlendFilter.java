/*
 * Mixes the camera frame with a separately prepared blurred texture and keeps the input wherever
 * the two differ strongly. The caller supplies the blur texture through setBlurTextureId.
 * onPreDraw binds it on texture unit 1 and sends the two ramp bounds, which are read and written
 * as parameter1 and parameter2.
 */
package com.torbelio.cameraview.filter;

import android.content.Context;
import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.base.GlFilter;
import com.torbelio.cameraview.base.TwoParameterFilter;

/**
 * Skin smoothing blend: where the input differs little from the blurred texture (flat skin), the
 * blurred colour is used; strong edges keep the input. parameter1 and parameter2 are the lower and
 * upper bounds of the difference-to-weight ramp.
 */
public class BlendFilter extends GlFilter implements TwoParameterFilter {

    /**
     * keep is 0 below lowerBound, 1 above upperBound and smooth in between. With the defaults 0.48
     * and 0.52, a colour difference of 0.5 gives keep 0.5, an even mix of the blurred and input
     * colours, and a difference of 0.3 gives the blurred colour alone.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform sampler2D blurTexture;\n" +
            "uniform float lowerBound;\n" +
            "uniform float upperBound;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    vec4 blurred = texture2D(blurTexture, vTextureCoord);\n" +
            "    float diff = length(color.rgb - blurred.rgb);\n" +
            "    float keep = smoothstep(lowerBound, upperBound, diff);\n" +
            "    gl_FragColor = vec4(mix(blurred.rgb, color.rgb, keep), color.a);\n" +
            "}\n";

    private final Context context;
    /**
     * -1 means no blur texture has been set, and onPreDraw then skips binding one.
     */
    private int blurTextureId = -1;
    private float lowerBound = 0.48f;
    private float upperBound = 0.52f;

    public BlendFilter(Context context) {
        this.context = context;
    }

    public void setBlurTextureId(int blurTextureId) {
        this.blurTextureId = blurTextureId;
    }

    @NonNull
    @Override
    public String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    protected void onPreDraw(long timestampUs, @NonNull float[] transformMatrix) {
        super.onPreDraw(timestampUs, transformMatrix);
        if (blurTextureId != -1) {
            // The blur texture goes on unit 1 to keep it apart from the camera texture on unit 0.
            // Unit 0 is made active again afterwards so that later texture calls in this draw go
            // there.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTextureId);
            GLES20.glUniform1i(uniformLocation("blurTexture"), 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
        GLES20.glUniform1f(uniformLocation("lowerBound"), lowerBound);
        GLES20.glUniform1f(uniformLocation("upperBound"), upperBound);
    }

    @Override
    public float getParameter1() {
        return lowerBound;
    }

    @Override
    public void setParameter1(float value) {
        lowerBound = value;
    }

    @Override
    public float getParameter2() {
        return upperBound;
    }

    @Override
    public void setParameter2(float value) {
        upperBound = value;
    }

    @NonNull
    @Override
    public BlendFilter copy() {
        // blurTextureId is not copied, so the copy starts at -1 until setBlurTextureId is called
        // on it.
        BlendFilter copy = new BlendFilter(context);
        copyParametersTo(copy);
        return copy;
    }
}
