/*
 * Shows the back camera's preview through OpenGL ES 2 and lets the user zoom, set exposure and tap
 * to focus. When the GL surface is created, it makes an external texture and a SurfaceTexture on
 * it, builds the shader program and a new frame recorder, then opens the camera with that texture
 * as its preview target. Render mode is when-dirty, so each new camera frame calls requestRender,
 * and onDrawFrame latches the frame and draws one full-screen quad with x flipped by mirrorScale.
 * Camera changes are made under the view's lock and copy the applied parameters into CameraParams.
 * Closing is queued to the GL thread; release also drops the recorder, the SurfaceTexture and the
 * program.
 */
package com.solvifen.peldetia.video.lib.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.solvifen.common.media.camera.params.CameraParams;
import com.solvifen.util.LogUtils;

import org.wysaid.nativePort.CGEFrameRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL camera preview on the back camera (legacy camera API): the camera writes into a
 * SurfaceTexture that the renderer draws, mirrored by mirrorScale. It owns the frame recorder its
 * subclasses record with, and offers zoom, exposure and touch focus.
 */
@SuppressWarnings("deprecation")
public class CameraGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener {

    /** Told when the camera has been released. */
    public interface CameraStateListener {
        void onCameraReleased();
    }

    private static final String TAG = "CameraGLSurfaceView";
    /**
     * Half the side of the touch-focus square, in the camera's -1000..1000 area coordinates.
     */
    private static final int FOCUS_AREA_HALF = 100;
    /**
     * Maps the quad corners from -1..1 to 0..1 texture coordinates, then applies the
     * SurfaceTexture's transform; uMirror multiplies only the output x, so -1 flips the picture
     * left to right.
     */
    private static final String VERTEX_SHADER = "attribute vec2 aPosition;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "uniform float uMirror;\n" +
            "void main() {\n" +
            "    gl_Position = vec4(aPosition.x * uMirror, aPosition.y, 0.0, 1.0);\n" +
            "    vTextureCoord = (uTexMatrix * vec4((aPosition + 1.0) / 2.0, 0.0, 1.0)).xy;\n" +
            "}\n";
    /**
     * Camera frames arrive as an external OES texture, so the sampler must be samplerExternalOES,
     * and that needs the extension line first.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    protected Context context;
    /** Display rotation in quarter turns (0..3). */
    protected int displayRotation;
    /** 1 draws the camera as is, -1 mirrored. */
    protected float mirrorScale = 1.0f;
    /**
     * Replaced on every onSurfaceCreated and set to null by release, so subclasses may find it
     * null.
     */
    protected CGEFrameRecorder frameRecorder;
    protected CGEFrameRecorder.RecordConfig recordConfig = new CGEFrameRecorder.RecordConfig();

    private final float[] texMatrix = new float[16];
    /**
     * Four vertices of two floats at 4 bytes each, so 32 bytes; the buffer is direct and in native
     * order because glVertexAttribPointer reads it from native code.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private Camera camera;
    /**
     * Set and cleared under the lock on the GL thread but read by isCameraReady from other threads
     * without it, hence volatile.
     */
    private volatile boolean cameraReady;
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private int program;
    private int positionLocation;
    private int texMatrixLocation;
    private int mirrorLocation;

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Corners in the order (-1,-1), (1,-1), (-1,1), (1,1) form a triangle strip of two
        // triangles that cover the viewport; the position is reset to 0 so GL reads from the first
        // float.
        quad.put(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f}).position(0);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // A Surface.ROTATION_* value, read only once, here.
            displayRotation = windowManager.getDefaultDisplay().getRotation();
        }
        // The client version must be set before setRenderer; in when-dirty mode a frame is drawn
        // only when onFrameAvailable asks for one.
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public boolean isCameraOpened() {
        return camera != null;
    }

    public boolean isCameraReady() {
        return cameraReady;
    }

    /** Zoom step of the camera, clamped to 0..max. */
    public synchronized void setZoom(int zoom) {
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported()) return;
        // The step is clamped to 0..getMaxZoom(); with a maximum of 30, a request of 45 becomes 30
        // and -3 becomes 0.
        params.setZoom(Math.max(0, Math.min(params.getMaxZoom(), zoom)));
        applyParameters(params);
    }

    /** Exposure compensation step, clamped to the camera's range. */
    public synchronized void setExposure(int exposure) {
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        // With a range of -12..12, a request of 20 becomes 12.
        params.setExposureCompensation(Math.max(params.getMinExposureCompensation(),
                Math.min(params.getMaxExposureCompensation(), exposure)));
        applyParameters(params);
    }

    /** Focuses and meters on a 200x200 area (of -1000..1000) around the touch. */
    public synchronized void focusOnTouch(MotionEvent event) {
        if (camera == null || getWidth() == 0 || getHeight() == 0) return;
        // The touch point is mapped linearly from view pixels to -1000..1000: on a 1080-wide view,
        // x = 810 gives 810/1080*2000-1000 = 500.
        int x = Math.round(event.getX() / getWidth() * 2000f - 1000f);
        int y = Math.round(event.getY() / getHeight() * 2000f - 1000f);
        // The centre is clamped to -900..900 so the 200-wide square stays inside the area range: x
        // = 980 becomes 900, giving 800..1000.
        x = Math.max(-1000 + FOCUS_AREA_HALF, Math.min(1000 - FOCUS_AREA_HALF, x));
        y = Math.max(-1000 + FOCUS_AREA_HALF, Math.min(1000 - FOCUS_AREA_HALF, y));
        Rect area = new Rect(x - FOCUS_AREA_HALF, y - FOCUS_AREA_HALF, x + FOCUS_AREA_HALF, y + FOCUS_AREA_HALF);
        Camera.Parameters params = camera.getParameters();
        // Areas are set only where the camera supports at least one; 1000 is the highest weight an
        // area can have.
        if (params.getMaxNumFocusAreas() > 0) {
            params.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
        }
        if (params.getMaxNumMeteringAreas() > 0) {
            params.setMeteringAreas(Collections.singletonList(new Camera.Area(area, 1000)));
        }
        applyParameters(params);
        try {
            // Any focus still running is cancelled before the new one starts; if autoFocus throws,
            // the error is only logged.
            camera.cancelAutoFocus();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera cam) {
                    LogUtils.info(TAG, "focus " + success);
                }
            });
        } catch (RuntimeException e) {
            LogUtils.error(TAG, "autoFocus failed: " + e);
        }
    }

    /**
     * CameraParams gets the parameters read back from the camera after the set, so it holds what
     * the driver accepted; if the set throws, the error is logged and CameraParams is not updated.
     */
    private void applyParameters(Camera.Parameters params) {
        try {
            camera.setParameters(params);
            CameraParams.setParameters(camera.getParameters());
        } catch (RuntimeException e) {
            LogUtils.error(TAG, "setParameters failed: " + e);
        }
    }

    /** Hook for subclasses: the overlay state goes back to its start values. */
    protected void onResetState() {
    }

    /** Called on the main thread once the camera previews; CameraParams is up to date. */
    public void onCameraReady() {
    }

    /**
     * Called from onSurfaceCreated on the GL thread, and it does nothing if a camera is open or
     * there is no texture yet. Any failure hands the partly opened camera to stopCamera. On
     * success it posts onResetState and then onCameraReady to the main thread, after CameraParams
     * and cameraReady are set.
     */
    private synchronized void openCamera() {
        if (camera != null || surfaceTexture == null) return;
        try {
            camera = Camera.open();
            if (camera == null) return;
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
            CameraParams.setParameters(camera.getParameters());
            cameraReady = true;
        } catch (Exception e) {
            LogUtils.error(TAG, "open camera failed: " + e);
            stopCamera();
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                onResetState();
                onCameraReady();
            }
        });
    }

    /** Stops the preview and closes the camera. */
    public synchronized void stopCamera() {
        // cameraReady is cleared before the camera goes. A failing stopPreview is ignored so that
        // release still runs. CameraParams is cleared even when no camera was open.
        cameraReady = false;
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
            camera.release();
            camera = null;
        }
        CameraParams.setParameters(null);
    }

    /** Closes the camera on the GL thread, then tells the listener (may be null). */
    public void releaseCamera(final CameraStateListener listener) {
        // Runs on the GL thread, so the close is ordered with openCamera, which also runs there.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                stopCamera();
                if (listener != null) listener.onCameraReleased();
            }
        });
    }

    /** Closes the camera and drops the recorder and the GL objects. */
    public synchronized void release(final CameraStateListener listener) {
        // The SurfaceTexture is released and the program deleted inside the queued event because
        // GL objects must be freed on the GL thread; the listener is told only after all of this.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                stopCamera();
                frameRecorder = null;
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                    surfaceTexture = null;
                }
                if (program != 0) {
                    GLES20.glDeleteProgram(program);
                    program = 0;
                }
                if (listener != null) listener.onCameraReleased();
            }
        });
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs for each new EGL context. Any earlier SurfaceTexture is released before it is
        // replaced. openCamera comes last because it needs surfaceTexture to be set.
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        program = com.otaliastudios.opengl.program.GlProgram.create(VERTEX_SHADER, FRAGMENT_SHADER);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        mirrorLocation = GLES20.glGetUniformLocation(program, "uMirror");
        frameRecorder = new CGEFrameRecorder();
        openCamera();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing is drawn before the SurfaceTexture exists or after release has cleared it.
        if (surfaceTexture == null) return;
        // Latches the newest camera frame into textureId; this must run on the GL thread with the
        // context current, and the matrix read next belongs to that frame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // The stride of 8 bytes is two floats per vertex.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, quad);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glUniform1f(mirrorLocation, mirrorScale);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Four vertices, drawn as a strip, give the two triangles of the full-screen quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // Only asks for a redraw; the frame itself is latched in onDrawFrame on the GL thread.
        requestRender();
    }

    @Override
    public void onPause() {
        // The camera close is queued before GLSurfaceView pauses, so the camera is not held while
        // the view is paused; openCamera runs again from onSurfaceCreated.
        releaseCamera(null);
        super.onPause();
    }
}
