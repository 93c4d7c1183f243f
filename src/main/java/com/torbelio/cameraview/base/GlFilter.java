/*
 * Implements Filter as one GL program that draws a full-screen quad. onCreate records the program
 * and looks up its attribute and matrix locations. draw calls onPreDraw to bind the quad and
 * matrices, issues a four-vertex triangle strip, then unbinds in onPostDraw. A handle of -1 means
 * no program, so draw does nothing before onCreate or after onDestroy. Subclasses supply the
 * fragment shader and can set extra uniforms through the cached uniformLocation. copy builds a new
 * instance by reflection and carries over the size and the one or two parameter values.
 */
package com.torbelio.cameraview.base;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.otaliastudios.opengl.core.Egloo;
import com.otaliastudios.opengl.texture.GlTexture;
import com.torbelio.cameraview.size.CameraSize;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A single-program filter drawing a full-screen quad. Subclasses give the fragment shader, which
 * samples sTexture at vTextureCoord, and set their uniforms in onPreDraw.
 */
public abstract class GlFilter implements Filter {

    /**
     * Passes each vertex through uMVPMatrix and transforms its texture coordinate by uTexMatrix,
     * which onPreDraw fills with the frame's transform.
     */
    protected static final String DEFAULT_VERTEX_SHADER = "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * Samples an external OES texture, the kind a camera SurfaceTexture produces, without changing
     * it; subclasses may return this from getFragmentShader.
     */
    protected static final String DEFAULT_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Two floats per vertex in triangle-strip order: bottom-left, bottom-right, top-left,
     * top-right. These four vertices form two triangles that cover all of clip space from -1 to 1.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture coordinates in the same vertex order as QUAD, mapping the quad's corners to 0..1.
     */
    private static final float[] TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final FloatBuffer vertices = buffer(QUAD);
    private final FloatBuffer texCoords = buffer(TEX);

    /**
     * Stays -1 while no program is attached; draw checks this value.
     */
    protected int programHandle = -1;
    private int positionLocation = -1;
    private int texCoordLocation = -1;
    private int mvpLocation = -1;
    private int texMatrixLocation = -1;
    /**
     * Maps a uniform name to its location in the current program; it is cleared whenever the
     * program changes.
     */
    private final Map<String, Integer> uniformLocations = new HashMap<>();
    protected CameraSize size;

    private static FloatBuffer buffer(float[] values) {
        // A direct buffer in native order with 4 bytes per float, so GL can read it from client
        // memory; QUAD's 8 floats take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinding to position 0 after put makes GL read from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    @Override
    public void onCreate(int programHandle) {
        this.programHandle = programHandle;
        // Cached locations belong to the previous program, so they must be dropped before any
        // lookup against the new one.
        uniformLocations.clear();
        positionLocation = GLES20.glGetAttribLocation(programHandle, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        mvpLocation = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
    }

    @Override
    public void onDestroy() {
        programHandle = -1;
        uniformLocations.clear();
        positionLocation = -1;
        texCoordLocation = -1;
        mvpLocation = -1;
        texMatrixLocation = -1;
    }

    @NonNull
    @Override
    public String getVertexShader() {
        return DEFAULT_VERTEX_SHADER;
    }

    @NonNull
    @Override
    public abstract String getFragmentShader();

    @Override
    public void setSize(int width, int height) {
        size = new CameraSize(width, height);
    }

    @Override
    public void resize(int width, int height, int inputWidth, int inputHeight) {
        // Only the output size is kept; the input size is ignored here.
        setSize(width, height);
    }

    @Override
    public CameraSize getSize() {
        return size;
    }

    @Override
    public void draw(long timestampUs, @NonNull float[] transformMatrix) {
        // Skips drawing while no program is attached.
        if (programHandle == -1) return;
        onPreDraw(timestampUs, transformMatrix);
        // Four vertices drawn as a strip give two triangles, which is the whole quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        Egloo.checkGlError("glDrawArrays");
        onPostDraw(timestampUs);
    }

    /** The location of a uniform of the current program, looked up once and then kept. */
    protected int uniformLocation(String name) {
        Integer location = uniformLocations.get(name);
        // A name missing from the shader makes GL return -1, and that result is stored too, so
        // each name is queried from GL once per program.
        if (location == null) {
            location = GLES20.glGetUniformLocation(programHandle, name);
            uniformLocations.put(name, location);
        }
        return location;
    }

    protected void onPreDraw(long timestampUs, @NonNull float[] transformMatrix) {
        // The model-view-projection matrix is the identity because QUAD already lies in clip
        // space; only the texture transform changes per frame.
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, Egloo.IDENTITY_MATRIX, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, transformMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // A stride of 8 is 2 floats × 4 bytes, matching QUAD's layout; TEX uses the same stride.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        Egloo.checkGlError("onPreDraw");
    }

    protected void onPostDraw(long timestampUs) {
        // Disables the two arrays enabled in onPreDraw so a later draw does not find them still
        // enabled.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
    }

    @Override
    public void setOutputTarget(GlTexture target) {
    }

    @Override
    public void setRatio(float ratio) {
    }

    @Override
    public void setFactor(float factor) {
    }

    @Override
    public void setPointer(GlTexture source, float pointerX, float pointerY) {
    }

    @Override
    public void setDistance(GlTexture source, float distance) {
    }

    @Override
    public Type getType() {
        return Type.SINGLE;
    }

    /** A new instance of the same class with the same parameters (no-arg constructor needed). */
    @NonNull
    @Override
    public Filter copy() {
        GlFilter copy;
        try {
            // Creating the copy by reflection needs a public no-arg constructor; without one, the
            // RuntimeException below is thrown.
            copy = getClass().newInstance();
        } catch (IllegalAccessException | InstantiationException e) {
            throw new RuntimeException("Filters need a public no-arg constructor to be copied.", e);
        }
        // The new instance has no program yet; only the size and the parameter values are carried
        // over.
        copyParametersTo(copy);
        return copy;
    }

    protected void copyParametersTo(@NonNull GlFilter copy) {
        if (size != null) copy.setSize(size.getWidth(), size.getHeight());
        // TwoParameterFilter extends OneParameterFilter, so a two-parameter filter passes both
        // checks and gets both values copied. The casts on copy hold because copy has this
        // object's class.
        if (this instanceof OneParameterFilter) {
            ((OneParameterFilter) copy).setParameter1(((OneParameterFilter) this).getParameter1());
        }
        if (this instanceof TwoParameterFilter) {
            ((TwoParameterFilter) copy).setParameter2(((TwoParameterFilter) this).getParameter2());
        }
    }
}
