package com.torbelio.cameraview.preview;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbelio.cameraview.size.CameraSize;

/**
 * The view the cameras draw into. It gives the engine one output per camera and lays the cameras
 * out: one camera fills the view; two cameras are stacked (UAD_MODE: top/bottom, or left/right in
 * a landscape view) or shown picture-in-picture (PIP_MODE: the second camera in a corner window).
 * Display index 0 is the first output.
 */
public abstract class CameraPreview {

    public enum PreviewMode {
        NORMAL, UAD_MODE, PIP_MODE
    }

    /** The engine's side: the surface came, changed size, or went away. */
    public interface SurfaceCallback {
        void onSurfaceAvailable();

        void onSurfaceChanged();

        void onSurfaceDestroyed();
    }

    /** Width of the PiP window as a share of the view's short side. */
    private static final float PIP_SCALE = 1F / 3F;
    /** Margin of the PiP window as a share of the view's short side. */
    private static final float PIP_MARGIN = 0.04F;

    protected final Context context;
    protected final ViewGroup parent;
    private SurfaceCallback surfaceCallback;
    private int outputCount = 1;
    private PreviewMode previewMode = PreviewMode.NORMAL;
    private boolean frontCameraFirst;
    protected int streamWidth;
    protected int streamHeight;
    protected int drawRotation;
    protected boolean mirror;
    private boolean flip = true;
    protected long sensorTimestampOffset;
    private int surfaceWidth;
    private int surfaceHeight;

    protected CameraPreview(@NonNull Context context, @NonNull ViewGroup parent) {
        this.context = context;
        this.parent = parent;
    }

    @NonNull
    public abstract View getView();

    /** SurfaceHolder.class or SurfaceTexture.class. */
    @NonNull
    public abstract Class<?> getOutputClass();

    /** Output for the camera at this index, or null when there is none (yet). */
    @Nullable
    public abstract Object getOutput(int index);

    /** Forgets what the outputs showed; called when sessions are made or torn down. */
    public abstract void clearSurfaces();

    public void setSurfaceCallback(@Nullable SurfaceCallback callback) {
        this.surfaceCallback = callback;
        if (callback != null && hasSurface()) callback.onSurfaceAvailable();
    }

    public boolean hasSurface() {
        return surfaceWidth > 0 && surfaceHeight > 0;
    }

    protected final void dispatchOnSurfaceAvailable(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        if (surfaceCallback != null) surfaceCallback.onSurfaceAvailable();
    }

    protected final void dispatchOnSurfaceSizeChanged(int width, int height) {
        if (width == surfaceWidth && height == surfaceHeight) return;
        surfaceWidth = width;
        surfaceHeight = height;
        if (surfaceCallback != null) surfaceCallback.onSurfaceChanged();
    }

    protected final void dispatchOnSurfaceDestroyed() {
        surfaceWidth = 0;
        surfaceHeight = 0;
        if (surfaceCallback != null) surfaceCallback.onSurfaceDestroyed();
    }

    @Nullable
    public CameraSize getSurfaceSize() {
        return hasSurface() ? new CameraSize(surfaceWidth, surfaceHeight) : null;
    }

    public void setOutputCount(int outputCount) {
        this.outputCount = outputCount;
    }

    public int getOutputCount() {
        return outputCount;
    }

    public void setPreviewMode(@NonNull PreviewMode previewMode) {
        this.previewMode = previewMode;
    }

    @NonNull
    public PreviewMode getPreviewMode() {
        return previewMode;
    }

    public void setFrontCameraFirst(boolean frontCameraFirst) {
        this.frontCameraFirst = frontCameraFirst;
    }

    public boolean isFrontCameraFirst() {
        return frontCameraFirst;
    }

    public void setSensorTimestampOffset(long offset) {
        sensorTimestampOffset = offset;
    }

    public void setStreamSize(int width, int height) {
        streamWidth = width;
        streamHeight = height;
    }

    public void setDrawRotation(int drawRotation) {
        this.drawRotation = drawRotation;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /** The user's mirror choice; a front camera is drawn mirrored only when both are on. */
    public void setFlip(boolean flip) {
        this.flip = flip;
    }

    protected boolean isMirrored() {
        return mirror && flip;
    }

    /**
     * Where the output at this display index is drawn, in view pixels. With one output, or an
     * index past the outputs, the whole view.
     */
    @NonNull
    public RectF getDisplayRect(int displayIndex) {
        float width = surfaceWidth > 0 ? surfaceWidth : getView().getWidth();
        float height = surfaceHeight > 0 ? surfaceHeight : getView().getHeight();
        RectF full = new RectF(0, 0, width, height);
        if (outputCount < 2 || displayIndex >= outputCount || previewMode == PreviewMode.NORMAL) {
            return full;
        }
        if (previewMode == PreviewMode.UAD_MODE) {
            if (width > height) {
                return displayIndex == 0 ? new RectF(0, 0, width / 2, height) : new RectF(width / 2, 0, width, height);
            }
            return displayIndex == 0 ? new RectF(0, 0, width, height / 2) : new RectF(0, height / 2, width, height);
        }
        // PIP_MODE: output 0 fills the view, output 1 is a window in the top-right corner with the
        // view's own ratio.
        if (displayIndex == 0) return full;
        float shortSide = Math.min(width, height);
        float windowWidth = shortSide * PIP_SCALE;
        float windowHeight = windowWidth * height / width;
        float margin = shortSide * PIP_MARGIN;
        return new RectF(width - margin - windowWidth, margin, width - margin, margin + windowHeight);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
