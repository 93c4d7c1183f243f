/*
 * Camera buffers arrive in detached SurfaceTextures, and each arrival requests a render. On the GL
 * thread, onDrawFrame latches every attached texture and draws all outputs into their display
 * rectangles through drawFrame, then calls onFrameDrawn, then gives each frame callback a drawer
 * that repeats drawFrame at another size. textureIds marks which textures are attached (0 means
 * detached). It is written only on the GL thread, in onSurfaceCreated and detachTextures, and
 * drawing skips detached slots. Filters can be swapped from any thread through volatile fields and
 * take effect on the next draw.
 */
package com.torbelio.cameraview.preview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbelio.cameraview.base.Filter;
import com.torbelio.cameraview.filter.BeautyFilter;
import com.torbelio.cameraview.filter.FilterGroup;
import com.torbelio.cameraview.filter.FilterType;
import com.torbelio.cameraview.filter.NoFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL preview in a GLSurfaceView. Each camera writes into its own SurfaceTexture, which the GL
 * thread attaches to an external texture and draws into the camera's display rectangle through
 * the beauty filter and the chosen filter. Frame callbacks (the video recorder) can draw the same
 * frame again into their own surface.
 */
public class SurfaceViewPreview extends CameraPreview {

    /** Told on the GL thread after each drawn frame; the drawer draws the frame again. */
    public interface RendererFrameCallback {
        /**
         * timestampNanos is output 0's texture timestamp minus sensorTimestampOffset, or 0 when
         * that texture is detached.
         */
        void onRendererFrame(long timestampNanos, @NonNull FrameDrawer drawer);
    }

    /** Draws the current frame into the current surface at the given size. */
    public interface FrameDrawer {
        /**
         * width and height are in pixels of the surface being drawn; display rectangles are scaled
         * to them from the view size.
         */
        void draw(int width, int height);
    }

    /**
     * Only two cameras get a texture; getOutput and drawFrame never go past this count.
     */
    private static final int MAX_OUTPUTS = 2;
    /** EGL_RECORDABLE_ANDROID: the config can feed a MediaCodec input surface. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final GLSurfaceView glView;
    private final SurfaceTexture[] textures = new SurfaceTexture[MAX_OUTPUTS];
    /**
     * GL texture names are nonzero, so 0 can safely stand for detached.
     */
    private final int[] textureIds = new int[MAX_OUTPUTS];
    /**
     * Scratch matrix that is refilled for every output and used only on the GL thread.
     */
    private final float[] textureMatrix = new float[16];
    private final List<RendererFrameCallback> frameCallbacks = new CopyOnWriteArrayList<>();
    private volatile Filter filter;
    private volatile BeautyFilter beautyFilter;
    /**
     * The stages are rebuilt on each call: beauty when active, then the chosen filter, with a
     * FilterGroup's own filters flattened into the list. For example, no beauty and no filter
     * gives [passThrough], so something is always drawn.
     */
    private final FilterGroup pipeline = new FilterGroup() {
        @NonNull
        @Override
        public List<Filter> getStages() {
            List<Filter> list = new ArrayList<>();
            BeautyFilter beauty = beautyFilter;
            if (beauty != null && beauty.isActive()) list.add(beauty);
            Filter current = filter;
            if (current instanceof FilterGroup) {
                list.addAll(((FilterGroup) current).getFilters());
            } else if (current != null) {
                list.add(current);
            }
            if (list.isEmpty()) list.add(passThrough);
            return list;
        }
    };
    private final NoFilter passThrough = new NoFilter();
    /**
     * Unfiltered path for a second camera when the chosen filter group does not take dual input.
     */
    private final FilterGroup plain = new FilterGroup();
    private int viewWidth;
    private int viewHeight;

    public SurfaceViewPreview(@NonNull Context context, @NonNull ViewGroup parent) {
        super(context, parent);
        plain.addFilter(new NoFilter());
        for (int i = 0; i < MAX_OUTPUTS; i++) {
            // Detached textures take camera buffers before the GL thread attaches them.
            textures[i] = new SurfaceTexture(false);
            textures[i].setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    // In RENDERMODE_WHEN_DIRTY this request is what causes one onDrawFrame per new
                    // camera buffer.
                    glView.requestRender();
                }
            });
        }
        // Maps view sizes to the surface callbacks: a zero size means destroyed, the first
        // positive size means available, and a later size means changed, with same-size repeats
        // ignored by dispatchOnSurfaceSizeChanged.
        glView = new GLSurfaceView(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                if (w <= 0 || h <= 0) {
                    dispatchOnSurfaceDestroyed();
                } else if (!hasSurface()) {
                    dispatchOnSurfaceAvailable(w, h);
                } else {
                    dispatchOnSurfaceSizeChanged(w, h);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The detach is queued to the GL thread because detachFromGLContext must run where
                // the texture's context is current; onSurfaceCreated attaches the texture again
                // later.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        detachTextures();
                    }
                });
                super.surfaceDestroyed(holder);
            }
        };
        glView.setEGLContextClientVersion(2);
        glView.setEGLConfigChooser(new GLSurfaceView.EGLConfigChooser() {
            @Override
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                int[] attributes = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */,
                        EGL_RECORDABLE_ANDROID, 1, EGL10.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                // Only the first matching config is asked for and used.
                egl.eglChooseConfig(display, attributes, configs, 1, count);
                return configs[0];
            }
        });
        glView.setRenderer(new Renderer());
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Index 0 puts the GL view behind the parent's other children.
        parent.addView(glView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @NonNull
    @Override
    public View getView() {
        return glView;
    }

    @NonNull
    @Override
    public Class<?> getOutputClass() {
        return SurfaceTexture.class;
    }

    @Nullable
    @Override
    public Object getOutput(int index) {
        // For example, with outputCount 1, index 1 returns null, as does any index before the view
        // has a positive size.
        if (index < 0 || index >= Math.min(getOutputCount(), MAX_OUTPUTS) || !hasSurface()) return null;
        return textures[index];
    }

    @Override
    public void clearSurfaces() {
        // Only a redraw is requested; nothing is cleared here.
        glView.requestRender();
    }

    public void setFilter(@Nullable Filter filter) {
        this.filter = filter;
        // A redraw is requested so the new filter shows without waiting for the next camera
        // buffer.
        glView.requestRender();
    }

    public void setBeautyFilter(@Nullable BeautyFilter beautyFilter) {
        this.beautyFilter = beautyFilter;
        glView.requestRender();
    }

    /** The stages drawn for the first camera: beauty (when on), then the chosen filter. */
    @NonNull
    public List<Filter> getDrawnFilters() {
        // The list is built fresh on every call, so changing it does not affect drawing.
        return pipeline.getStages();
    }

    public void addRendererFrameCallback(@NonNull RendererFrameCallback callback) {
        frameCallbacks.add(callback);
    }

    public void removeRendererFrameCallback(@NonNull RendererFrameCallback callback) {
        frameCallbacks.remove(callback);
    }

    /** Runs the task on the GL thread. */
    public void queueEvent(@NonNull Runnable task) {
        glView.queueEvent(task);
    }

    @Override
    public void onResume() {
        glView.onResume();
    }

    @Override
    public void onPause() {
        // The detach is queued before glView.onPause so it runs while the old context still
        // exists; the context made after onResume attaches the textures again in onSurfaceCreated.
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                detachTextures();
            }
        });
        glView.onPause();
    }

    @Override
    public void onDestroy() {
        // After this the textures are released, and the preview should not be drawn again.
        for (SurfaceTexture texture : textures) {
            texture.release();
        }
    }

    private void detachTextures() {
        for (int i = 0; i < MAX_OUTPUTS; i++) {
            if (textureIds[i] != 0) {
                try {
                    // Errors are ignored, and the slot is still marked detached so drawing skips
                    // it.
                    textures[i].detachFromGLContext();
                } catch (RuntimeException ignored) {
                }
                textureIds[i] = 0;
            }
        }
    }

    /** Hook for subclasses, on the GL thread after the frame was drawn to the view. */
    protected void onFrameDrawn(int width, int height) {
    }

    private class Renderer implements GLSurfaceView.Renderer {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // A new context: programs and textures of an old one are gone.
            pipeline.onDestroy();
            plain.onDestroy();
            // Fresh texture names are made for each new context.
            int[] ids = new int[MAX_OUTPUTS];
            GLES20.glGenTextures(MAX_OUTPUTS, ids, 0);
            for (int i = 0; i < MAX_OUTPUTS; i++) {
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[i]);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                // attachToGLContext needs a detached texture, so one still marked attached from an
                // earlier context is detached first.
                if (textureIds[i] != 0) {
                    try {
                        textures[i].detachFromGLContext();
                    } catch (RuntimeException ignored) {
                    }
                }
                textures[i].attachToGLContext(ids[i]);
                textureIds[i] = ids[i];
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // The view size is the reference for display rectangles and their scaling in
            // drawFrame.
            viewWidth = width;
            viewHeight = height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            long timestamp = 0L;
            for (int i = 0; i < MAX_OUTPUTS; i++) {
                if (textureIds[i] == 0) continue;
                // Latches the newest camera buffer into the texture; this must run on the GL
                // thread while the texture is attached.
                textures[i].updateTexImage();
                if (i == 0) timestamp = textures[0].getTimestamp() - sensorTimestampOffset;
            }
            drawFrame(viewWidth, viewHeight);
            // Runs while the view's surface still holds this frame, before the callbacks draw it
            // again elsewhere.
            onFrameDrawn(viewWidth, viewHeight);
            for (RendererFrameCallback callback : frameCallbacks) {
                // Each callback gets a drawer that repeats drawFrame at the size of the callback's
                // own surface.
                callback.onRendererFrame(timestamp, new FrameDrawer() {
                    @Override
                    public void draw(int width, int height) {
                        drawFrame(width, height);
                    }
                });
            }
        }
    }

    /** Draws every output into its display rectangle scaled to width x height. */
    private void drawFrame(int width, int height) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The target is cleared to black first, so it is blank until the view has a size.
        if (viewWidth == 0 || viewHeight == 0) return;
        // Rectangles are in view pixels. For a 1080x1920 view drawn at 720x1280, the scale is 2/3,
        // so the bottom half (0, 960, 1080, 1920) becomes a viewport at (0, 0) of size 720x640.
        float scaleX = (float) width / viewWidth;
        float scaleY = (float) height / viewHeight;
        int count = Math.min(getOutputCount(), MAX_OUTPUTS);
        for (int i = 0; i < count; i++) {
            if (textureIds[i] == 0) continue;
            RectF rect = getDisplayRect(i);
            int left = Math.round(rect.left * scaleX);
            // GL viewports count from the bottom, so the rectangle's distance from the view's
            // bottom edge is used.
            int bottom = Math.round((viewHeight - rect.bottom) * scaleY);
            int rectWidth = Math.round(rect.width() * scaleX);
            int rectHeight = Math.round(rect.height() * scaleY);
            GLES20.glViewport(left, bottom, rectWidth, rectHeight);
            textures[i].getTransformMatrix(textureMatrix);
            // Only output 0 can be mirrored.
            applyRotationAndCrop(textureMatrix, rect.width(), rect.height(), i == 0 && isMirrored());
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[i]);
            Filter current = filter;
            // Output 0 always goes through the pipeline. Other outputs use it only when the filter
            // is not a FilterGroup or is a dual-input group, and otherwise use the plain group.
            boolean filtered = i == 0 || !(current instanceof FilterGroup)
                    || ((FilterGroup) current).getInputType() == FilterType.DUAL_INPUT_TEXTURE.getValue();
            FilterGroup group = filtered ? pipeline : plain;
            // The pipeline is shared by the view and callback surfaces, so when their sizes differ
            // the size is set again on each switch.
            if (group.getSize() == null || group.getSize().getWidth() != rectWidth
                    || group.getSize().getHeight() != rectHeight) {
                group.setSize(rectWidth, rectHeight);
            }
            group.draw(textures[i].getTimestamp(), textureMatrix);
        }
    }

    /**
     * Rotates the texture by the draw rotation, mirrors it for a lone front camera and crops the
     * stream to the rectangle's ratio (centre crop).
     */
    private void applyRotationAndCrop(float[] matrix, float rectWidth, float rectHeight, boolean mirrored) {
        Matrix.translateM(matrix, 0, 0.5f, 0.5f, 0f);
        if (drawRotation != 0) Matrix.rotateM(matrix, 0, drawRotation, 0f, 0f, 1f);
        if (mirrored) Matrix.scaleM(matrix, 0, -1f, 1f, 1f);
        if (streamWidth > 0 && streamHeight > 0 && rectWidth > 0 && rectHeight > 0) {
            float streamRatio = (float) streamWidth / streamHeight;
            float rectRatio = rectWidth / rectHeight;
            // For a 1920x1080 stream (ratio 1.778) in a 1080x960 rectangle (ratio 1.125), x is
            // scaled by 1.125 / 1.778 ≈ 0.633, so only the central 63% of the width is sampled.
            if (streamRatio > rectRatio) {
                Matrix.scaleM(matrix, 0, rectRatio / streamRatio, 1f, 1f);
            } else if (streamRatio < rectRatio) {
                Matrix.scaleM(matrix, 0, 1f, streamRatio / rectRatio, 1f);
            }
        }
        Matrix.translateM(matrix, 0, -0.5f, -0.5f, 0f);
    }
}
