/*
 * Hosts a GL preview with grid and focus overlays, drives a Camera2Engine, and serves as that
 * engine's callback. Lifecycle events from an optional LifecycleOwner open the camera on resume
 * and close it on pause. open and setFacing push the display rotation, and the facings rotated so
 * the main camera is first, into the engine before starting or restarting it. Touches become pinch
 * zoom or tap-to-focus. Engine callbacks are re-posted to the main looper before listeners run,
 * and face rectangles are mapped from sensor coordinates to view pixels first. The openCamera flag
 * gates every path that opens the camera.
 */
package com.torbelio.cameraview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.torbelio.cameraview.base.Filter;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.controls.CaptureMode;
import com.torbelio.cameraview.controls.GridMode;
import com.torbelio.cameraview.engine.Camera2Engine;
import com.torbelio.cameraview.engine.CameraController;
import com.torbelio.cameraview.engine.CameraEngine;
import com.torbelio.cameraview.engine.orchestrator.EngineState;
import com.torbelio.cameraview.filter.BeautyFilter;
import com.torbelio.cameraview.frame.Frame;
import com.torbelio.cameraview.gesture.AutoFocusCallback;
import com.torbelio.cameraview.metering.FocusPoint;
import com.torbelio.cameraview.preview.CameraPreview;
import com.torbelio.cameraview.preview.GlSurfacePreview;
import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.library.utils.ScreenUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera widget: a GL preview driven by a Camera2Engine, with grid, focus overlay, filters,
 * beauty, snapshots, face detection and video recording. Listener events arrive on the main
 * thread.
 */
public class CameraView extends FrameLayout implements CameraController.Callback {

    /** A bitmap of the preview as drawn. */
    public interface SnapshotCallback {
        void onSnapshot(Bitmap bitmap);
    }

    /** The tracked face in view pixels, and the camera's rectangle in the view. */
    public interface FaceDetectListener {
        void onFaceRect(Rect face, Rect view);

        void onFaceDetectModeStatus(CameraController.SupportLevel level);
    }

    /**
     * How long isBlurring stays true if the preview never delivers a snapshot bitmap.
     */
    private static final long SNAPSHOT_TIMEOUT_MS = 1000L;
    /**
     * How long the focus square stays on screen after the last tap before the hide runnable clears
     * it.
     */
    private static final long FOCUS_SHOW_MS = 3000L;
    /**
     * A video size counts as 4K when its long side is at least 3840 and its short side at least
     * 2160, in either orientation.
     */
    private static final int UHD_LONG = 3840;
    private static final int UHD_SHORT = 2160;
    /**
     * isHighFrameRateSupported needs a highest AE frame rate of at least this many fps.
     */
    private static final int HIGH_FRAME_RATE = 60;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists let listeners be added or removed while a posted dispatch loop is
     * iterating them, without ConcurrentModificationException.
     */
    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * These listeners receive only onCameraOpened, and clearCameraListeners does not touch them.
     * destroy empties both lists.
     */
    private final List<CameraListener> openedListeners = new CopyOnWriteArrayList<>();
    private final GlSurfacePreview preview;
    private final CameraEngine engine;
    private final GridLinesView gridView;
    private final FocusLayout focusLayout;
    private final ScaleGestureDetector scaleDetector;
    private final BeautyFilter beautyFilter = new BeautyFilter();
    /**
     * Index 0 is not necessarily the main camera: firstCameraIndex picks the main one, and
     * orderedFacings rotates the array so the engine sees it first.
     */
    private CameraFacing[] facings = {CameraFacing.BACK_NORMAL};
    private int firstCameraIndex = 0;
    /**
     * While false, open, onResume and setFacing never start the engine.
     */
    private boolean openCamera = true;
    /**
     * Records that open was called and close was not, whatever state the engine actually reached.
     */
    private boolean opened = false;
    /**
     * Only the lifecycle observer writes this. Without a LifecycleOwner it stays false, so
     * setFacing on a closed camera will not reopen it.
     */
    private boolean resumed = false;
    private Filter filter;
    private int videoBitRate = 0;
    private float previewFrameRate = 0f;
    private int deviceRotation = 0;
    /**
     * Volatile so that a read on any thread sees the latest value written by the snapshot
     * runnables.
     */
    private volatile boolean blurring = false;
    /**
     * True from ACTION_DOWN until a second finger lands or the finger moves past the touch slop.
     * ACTION_UP counts as a tap only while it is still true.
     */
    private boolean tapCandidate = false;
    private float downX;
    private float downY;
    private FaceDetectListener faceDetectListener;
    private LifecycleOwner lifecycleOwner;
    /**
     * A single observer instance, so setLifecycleOwner can remove it from the old owner before
     * adding it to the new one.
     */
    private final LifecycleObserver lifecycleObserver = new LifecycleHandler();

    /** Opens the camera while the owner is resumed. */
    public class LifecycleHandler implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onResume() {
            resumed = true;
            preview.onResume();
            // Reopens with the last main-camera index, so the dual-mode choice survives a pause
            // and resume.
            if (openCamera) open(firstCameraIndex);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onPause() {
            resumed = false;
            // The order mirrors onResume: the preview resumes before the engine starts, and pauses
            // only after the engine is stopped.
            close();
            preview.onPause();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            destroy();
        }
    }

    public CameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The FrameLayout draws nothing itself; its children do all the drawing.
        setWillNotDraw(true);
        preview = new GlSurfacePreview(context, this);
        // The engine gets this view as its CameraController.Callback, which is how the dispatch
        // methods below are reached.
        engine = new Camera2Engine(this);
        engine.setPreview(preview);
        beautyFilter.init(context);
        // Drawn only while its smoothness or whiteness is above 0.
        preview.setBeautyFilter(beautyFilter);
        gridView = new GridLinesView(context);
        addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the grid, so the focus square draws above the grid lines.
        focusLayout = new FocusLayout(context);
        addView(focusLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor becomes an additive step on the 0..1 zoom, clamped to [0, 1].
                // Zoom 0.4 with a pinch factor of 1.1 gives 0.5.
                float zoom = Math.max(0f, Math.min(1f, engine.getZoom() + (detector.getScaleFactor() - 1f)));
                // The pinch's focus point is sent as the only finger.
                engine.setZoom(zoom, new PointF[]{new PointF(detector.getFocusX(), detector.getFocusY())}, true);
                return true;
            }
        });
    }

    //region Lifecycle

    public void setLifecycleOwner(@Nullable LifecycleOwner owner) {
        // Detaches from the previous owner first, so the view never observes two lifecycles.
        // Passing null only detaches.
        if (lifecycleOwner != null) lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
        lifecycleOwner = owner;
        if (owner != null) owner.getLifecycle().addObserver(lifecycleObserver);
    }

    public void setMode(@NonNull CaptureMode mode) {
        engine.setMode(mode);
    }

    /** Whether open() may open the camera (false while the app records audio only). */
    public void setOpenCamera(boolean openCamera) {
        this.openCamera = openCamera;
    }

    /** Opens the facings with the camera at firstIndex as the main one. */
    public void open(int firstIndex) {
        // Does nothing while opening is disabled, and opened stays false.
        if (!openCamera) return;
        setFirstCameraIndex(firstIndex);
        // The display rotation and the ordered facings are handed over before start, so the engine
        // opens with both set.
        engine.setDisplayOffset(displayDegrees());
        engine.setFacings(orderedFacings());
        // One preview output per facing: two in dual mode.
        preview.setOutputCount(facings.length);
        opened = true;
        engine.start();
    }

    public void close() {
        opened = false;
        engine.stop();
    }

    public void destroy() {
        opened = false;
        // The lists are emptied at once, so a dispatch runnable that runs after destroy finds no
        // listener to call.
        clearCameraListeners();
        openedListeners.clear();
        engine.destroy();
        preview.onDestroy();
    }

    /** The engine, for callers that need it directly. */
    @NonNull
    public CameraEngine getEngine() {
        return engine;
    }

    //endregion

    //region Listeners

    public void addCameraListener(@NonNull CameraListener listener) {
        // A listener that is already registered is ignored, so each listener gets each event once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeCameraListener(@NonNull CameraListener listener) {
        listeners.remove(listener);
    }

    public void clearCameraListeners() {
        listeners.clear();
    }

    /** Told each time a camera opens, besides the camera listeners. */
    public void addCameraOpenedListener(@NonNull CameraListener listener) {
        if (!openedListeners.contains(listener)) openedListeners.add(listener);
    }

    public void removeCameraOpenedListener(@NonNull CameraListener listener) {
        openedListeners.remove(listener);
    }

    //endregion

    //region Facings and dual mode

    @NonNull
    public CameraFacing[] getFacing() {
        // Returns the stored array itself, not a copy. setFacing stores the caller's array the
        // same way, so changing its elements changes what the next open or restart uses.
        return facings;
    }

    /**
     * New facings (one, or two for dual mode) with the main camera at startIndex. An open camera
     * is reopened; switchSize asks for the capture size to be chosen again for the new lenses,
     * which the reopening does.
     */
    public void setFacing(@NonNull CameraFacing[] facings, int startIndex, boolean switchSize) {
        this.facings = facings;
        // The index is checked against the new array: startIndex 2 with two facings falls back to
        // 0.
        setFirstCameraIndex(startIndex);
        preview.setOutputCount(facings.length);
        // An open camera restarts in place. A closed camera is reopened only while resumed, and
        // never while opening is disabled.
        if (opened && openCamera) {
            engine.setFacings(orderedFacings());
            if (switchSize) engine.setVideoSize(engine.getVideoSize());
            engine.restart();
        } else if (resumed && openCamera) {
            // closed by the caller while resumed (e.g. audio mode): the new facings reopen it
            open(startIndex);
        }
    }

    public int getFirstCameraIndex() {
        return firstCameraIndex;
    }

    public void setFirstCameraIndex(int index) {
        // Any index out of range, negatives included, falls back to 0 instead of throwing.
        firstCameraIndex = index >= 0 && index < facings.length ? index : 0;
    }

    /** The facings with the main camera first. */
    @NonNull
    private CameraFacing[] orderedFacings() {
        CameraFacing[] ordered = new CameraFacing[facings.length];
        for (int i = 0; i < facings.length; i++) {
            // This rotates the array rather than swapping entries. Facings {A, B} with index 1
            // give {B, A}; three facings {A, B, C} with index 1 give {B, C, A}.
            ordered[i] = facings[(firstCameraIndex + i) % facings.length];
        }
        return ordered;
    }

    public boolean isBackCamera() {
        // Any facing other than FRONT, such as the normal back lens, counts as back.
        return facings[firstCameraIndex] != CameraFacing.FRONT;
    }

    /** The device has selectable wide and tele lenses. */
    public boolean hasMultiCamera() {
        return engine.isMultiLensLayout();
    }

    /** Two facings are requested. */
    public boolean isMultiCameraMode() {
        return facings.length > 1;
    }

    /** Two facings are requested and the cameras are open. */
    public boolean isDualCameraOpen() {
        // The engine must have reached at least the ENGINE state; an open request alone is not
        // enough.
        return isMultiCameraMode() && opened && engine.getState().isAtLeast(EngineState.ENGINE);
    }

    /** Two camera sessions are running. */
    public boolean isDualCameraActive() {
        return engine.hasTwoCameras();
    }

    /** Swaps the main and the second camera of dual mode. */
    public void switchDualCamera() {
        if (!isMultiCameraMode()) return;
        // Steps the main index by one, modulo the number of facings: with two facings, 0 becomes 1
        // and 1 becomes 0. Passing false keeps the current capture size.
        setFacing(facings, (firstCameraIndex + 1) % facings.length, false);
    }

    public void setPreviewMode(@NonNull CameraPreview.PreviewMode mode) {
        preview.setPreviewMode(mode);
        preview.clearSurfaces();
    }

    //endregion

    //region Display

    @NonNull
    public GridMode getGrid() {
        return gridView.mode;
    }

    public void setGrid(@NonNull GridMode mode) {
        // Grid changes stay in the overlay child and never reach the engine.
        gridView.mode = mode;
        gridView.invalidate();
    }

    public void setGridColor(int color) {
        gridView.paint.setColor(color);
        gridView.invalidate();
    }

    /** Whether a lone front camera is shown mirrored. */
    public void setFlip(boolean flip) {
        preview.setFlip(flip);
        preview.clearSurfaces();
    }

    /** 0..3 quarter turns of the device; sets the orientation of recorded media. */
    public void setDeviceRotation(int rotation) {
        // Maps any int into 0..3, negatives included: -1 gives 3 and 5 gives 1. The engine gets
        // degrees, so 3 becomes 270.
        deviceRotation = ((rotation % 4) + 4) % 4;
        engine.setDeviceOrientation(deviceRotation * 90);
    }

    /** The UI orientation mode (2 = landscape recording, sizes swapped). */
    public void setOrientation(int orientationMode) {
        engine.setVideoOrientationMode(orientationMode);
    }

    /** Exposure correction in EV steps, clamped to the camera's range. */
    public void setExposureCorrection(float ev) {
        CameraInfo info = engine.getCameraInfo();
        // Without camera info the range is [0, 0], so any request is clamped to 0.
        float min = info != null ? info.getExposureCorrectionMinValue() : 0f;
        float max = info != null ? info.getExposureCorrectionMaxValue() : 0f;
        // Example: with range [-2, 2], a request of ev 3 sends 2 and a request of -5 sends -2.
        engine.setExposureCorrection(Math.max(min, Math.min(max, ev)), new float[]{min, max}, null, false);
    }

    @NonNull
    public FocusLayout getFocusLayout() {
        return focusLayout;
    }

    public void setPreviewFrameRate(float frameRate) {
        // Stored so dispatchOnCameraOpened can apply it again on every open.
        previewFrameRate = frameRate;
        engine.setPreviewFrameRate(frameRate);
    }

    private int displayDegrees() {
        Context context = getContext();
        // A context that is not itself an Activity, such as a ContextWrapper around one, gives 0
        // degrees.
        return context instanceof Activity ? ScreenUtils.getRotationDegrees((Activity) context) : 0;
    }

    /** A tap focuses the camera under the finger; a pinch zooms. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so its in-progress state is current when
        // ACTION_UP is checked below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tapCandidate = true;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tapCandidate = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Distance is measured from the down point, not from the last move, so a slow drag
                // still cancels the tap once it passes the slop.
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) tapCandidate = false;
                break;
            default:
                break;
        }
        // A tap needs no second finger, no movement past the slop, no pinch in progress, and a
        // single pointer when the finger lifts.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && tapCandidate && !scaleDetector.isInProgress()
                && event.getPointerCount() == 1) {
            PointF point = new PointF(event.getX(), event.getY());
            // Camera selection for the point runs before autofocus is requested there.
            engine.selectCameraForPoint(point);
            focusLayout.show(point);
            // With a null callback, only the camera listeners and the focus square learn the focus
            // result.
            engine.startAutoFocus(null, new FocusPoint(point), point);
        }
        // Always consumes the event, so this view keeps receiving the rest of the gesture.
        return true;
    }

    //endregion

    //region Filters and snapshots

    @Nullable
    public Filter getFilter() {
        return filter;
    }

    public void setFilter(@Nullable Filter filter) {
        this.filter = filter;
        preview.setFilter(filter);
    }

    /** Skin smoothing and whitening, 0..1 each; both 0 turn beauty off. */
    public void setBeauty(float smooth, float white) {
        // These values go straight into the params object of the beauty filter that the preview
        // was given in the constructor.
        beautyFilter.getParams().setSmoothness(smooth);
        beautyFilter.getParams().setWhiteness(white);
    }

    /** The beauty stage drawn before the filter; its params can be changed in place. */
    @NonNull
    public BeautyFilter getBeautyFilter() {
        return beautyFilter;
    }

    /** The filter stages the preview draws for the main camera. */
    @NonNull
    public List<Filter> getDrawnFilters() {
        return preview.getDrawnFilters();
    }

    public void takeSnapshot(@NonNull final SnapshotCallback callback) {
        // Set before the request, so isBlurring is already true while the snapshot is in flight.
        blurring = true;
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                blurring = false;
            }
        };
        // The timeout clears blurring if no bitmap arrives within a second. A late bitmap still
        // reaches the callback.
        uiHandler.postDelayed(timeout, SNAPSHOT_TIMEOUT_MS);
        preview.takeSnapshot(new GlSurfacePreview.SnapshotListener() {
            @Override
            public void onSnapshot(@NonNull final Bitmap bitmap) {
                // Re-posted so the caller's callback always runs on the main thread, after the
                // pending timeout is removed.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        uiHandler.removeCallbacks(timeout);
                        blurring = false;
                        callback.onSnapshot(bitmap);
                    }
                });
            }
        });
    }

    public void captureSnapshot(@NonNull SnapshotCallback callback) {
        takeSnapshot(callback);
    }

    /** A snapshot is on its way. */
    public boolean isBlurring() {
        return blurring;
    }

    //endregion

    //region Capabilities

    public boolean isFourKSupported() {
        CameraInfo info = engine.getCameraInfo();
        // With no camera info, each capability check here returns false.
        if (info == null) return false;
        for (CameraSize size : info.getVideoSizes()) {
            // Sizes can be listed as landscape or portrait; comparing the long and short sides
            // means 2160x3840 qualifies too.
            int longSide = Math.max(size.getWidth(), size.getHeight());
            int shortSide = Math.min(size.getWidth(), size.getHeight());
            if (longSide >= UHD_LONG && shortSide >= UHD_SHORT) return true;
        }
        return false;
    }

    public boolean isAntiShakeSupported() {
        CameraInfo info = engine.getCameraInfo();
        return info != null && info.supportsVideoStabilization();
    }

    public boolean isHighFrameRateSupported() {
        CameraInfo info = engine.getCameraInfo();
        // Example: a highest AE rate of 30 gives false; 60 gives true.
        return info != null && info.getMaxFrameRate() >= HIGH_FRAME_RATE;
    }

    @NonNull
    public CameraController.SupportLevel getSupportFaceDetection() {
        return engine.getSupportLevel();
    }

    @Nullable
    public CameraInfo getCameraOptions() {
        return engine.getCameraInfo();
    }

    /** Turns face tracking on or off; faces come to the listener in view pixels. */
    public void setFaceDetection(final boolean enable, @Nullable final FaceDetectListener listener) {
        faceDetectListener = listener;
        // The task goes to the engine's orchestrator, tagged with the BIND state, instead of
        // running here. The support level is read inside the task, after detection has been
        // switched.
        engine.getOrchestrator().scheduleStateful("face detection", EngineState.BIND, new Runnable() {
            @Override
            public void run() {
                // If enable is false or the listener is null, the engine gets no face listener, so
                // dispatchFaces is no longer called.
                engine.setFaceDetectionListener(enable && listener != null ? new CameraController.FaceDetectionListener() {
                    @Override
                    public void onFacesDetected(@NonNull CameraController.DetectedFace[] faces, boolean countChanged) {
                        dispatchFaces(faces);
                    }
                } : null);
                engine.setFaceDetectionEnabled(enable);
                final CameraController.SupportLevel level = engine.getSupportLevel();
                if (listener != null) {
                    // The support level is posted to the main thread whatever its value; a null
                    // listener gets nothing.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFaceDetectModeStatus(level);
                        }
                    });
                }
            }
        });
    }

    private void dispatchFaces(@NonNull CameraController.DetectedFace[] faces) {
        // Read once into a local, so the null check and the later post use the same listener even
        // if setFaceDetection replaces it.
        final FaceDetectListener listener = faceDetectListener;
        // Only the first face is reported. An empty array sends no call at all.
        if (listener == null || faces.length == 0) return;
        // The rectangle of preview output 0, rounded to whole pixels, is both the target of the
        // mapping and the view rectangle sent to the listener.
        RectF display = preview.getDisplayRect(0);
        final Rect view = new Rect(Math.round(display.left), Math.round(display.top),
                Math.round(display.right), Math.round(display.bottom));
        // Mirroring follows the main facing, so a front main camera is mirrored in dual mode too.
        final Rect face = mapFaceToView(faces[0].bounds, view, engine.getSensorOrientation(),
                displayDegrees(), facings[firstCameraIndex] == CameraFacing.FRONT);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFaceRect(face, view);
            }
        });
    }

    /**
     * Maps face bounds (-1000..1000 on the sensor's axes) to the view rectangle: rotated by the
     * sensor orientation less the display rotation (plus it, for a front camera), then mirrored
     * for a front camera.
     */
    @NonNull
    static Rect mapFaceToView(@NonNull Rect bounds, @NonNull Rect view, int sensorOrientation,
                              int displayDegrees, boolean front) {
        // A front camera adds the display rotation and a back camera subtracts it; the +360 keeps
        // the back result non-negative. Sensor 90 with display 270 gives 180 for back and 0 for
        // front. Any value other than 90, 180 or 270 takes the default branch, with no rotation.
        int rotation = front ? (sensorOrientation + displayDegrees) % 360
                : (sensorOrientation - displayDegrees + 360) % 360;
        // Normalizes -1000..1000 to 0..1: left -500 becomes 0.25 and right 500 becomes 0.75.
        float[] xs = {(bounds.left + 1000) / 2000f, (bounds.right + 1000) / 2000f};
        float[] ys = {(bounds.top + 1000) / 2000f, (bounds.bottom + 1000) / 2000f};
        float minX = 1f, minY = 1f, maxX = 0f, maxY = 0f;
        // All four corners are rotated and the min and max are taken, because after a quarter turn
        // the original top-left corner is no longer top-left.
        for (float x : xs) {
            for (float y : ys) {
                float rx, ry;
                switch (rotation) {
                    case 90:
                        // At 90 degrees, the point (0.25, 0.1) lands at (0.9, 0.25).
                        rx = 1f - y;
                        ry = x;
                        break;
                    case 180:
                        rx = 1f - x;
                        ry = 1f - y;
                        break;
                    case 270:
                        rx = y;
                        ry = 1f - x;
                        break;
                    default:
                        rx = x;
                        ry = y;
                        break;
                }
                // The mirror is applied after the rotation, across the view's vertical axis.
                if (front) rx = 1f - rx;
                minX = Math.min(minX, rx);
                maxX = Math.max(maxX, rx);
                minY = Math.min(minY, ry);
                maxY = Math.max(maxY, ry);
            }
        }
        // Scales to the view size and adds its origin: minX 0.25 in a view at left 100 with width
        // 800 gives 300.
        return new Rect(view.left + Math.round(minX * view.width()), view.top + Math.round(minY * view.height()),
                view.left + Math.round(maxX * view.width()), view.top + Math.round(maxY * view.height()));
    }

    //endregion

    //region Recording

    public void setVideoSize(@Nullable CameraSize size, boolean ratioChanged) {
        engine.setVideoSize(size);
        // When the ratio changed, the bind step is run again; otherwise the size is only handed to
        // the engine.
        if (ratioChanged) engine.restartBind();
    }

    public void setPictureSize(@Nullable CameraSize size) {
        engine.setPictureSize(size);
    }

    public void setVideoBitRate(int bitRate) {
        // Only stored here and read when the next recording starts, so a change made mid-recording
        // applies to the next take.
        videoBitRate = bitRate;
    }

    /** Records the preview as drawn at the given size; audio comes through feedAudioData. */
    public void startVideoRecording(@NonNull File file, @Nullable CameraSize size) {
        // Each take gets a fresh stub that carries the file, the size and the bit rate as they are
        // at this moment.
        VideoResult.Stub stub = new VideoResult.Stub();
        stub.file = file;
        stub.size = size;
        stub.videoBitRate = videoBitRate;
        // The device rotation in degrees, 0 to 270, goes along as the recording orientation.
        engine.takeVideoSnapshot(stub, deviceRotation * 90);
    }

    /** Ends the recording; the camera stays open either way (restart: another take follows). */
    public void stopVideoRecording(boolean restart) {
        engine.stopVideo();
    }

    public void feedAudioData(@NonNull byte[] data, int length, boolean end) {
        engine.feedAudioData(data, length, end);
    }

    /** Milliseconds recorded so far. */
    public long getTimeStamp() {
        return engine.getRecordingTime();
    }

    //endregion

    //region Engine callback

    private void postToMain(Runnable runnable) {
        // Every dispatch passes through here, so listeners and overlays are touched only on the
        // main thread.
        uiHandler.post(runnable);
    }

    @Override
    public void dispatchOnCameraOpened(@NonNull final CameraInfo info) {
        // Applied again on each open, so a rate set before opening, or before a reopen, still
        // takes effect. 0 means no rate has been set.
        if (previewFrameRate > 0) engine.setPreviewFrameRate(previewFrameRate);
        postToMain(new Runnable() {
            @Override
            public void run() {
                // Camera listeners are called first, then opened listeners; a listener in both
                // lists is called twice.
                for (CameraListener listener : listeners) listener.onCameraOpened(info);
                for (CameraListener listener : openedListeners) listener.onCameraOpened(info);
            }
        });
    }

    @Override
    public void dispatchOnCameraClosed() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                // Opened listeners hear only about opens, not about closes or errors.
                for (CameraListener listener : listeners) listener.onCameraClosed();
            }
        });
    }

    @Override
    public void dispatchError(@NonNull final CameraException exception) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) listener.onCameraError(exception);
            }
        });
    }

    @Override
    public void onPreviewStarting() {
    }

    @Override
    public void dispatchFrame(@NonNull Frame frame) {
        // No frame processors are registered by this view.
        frame.release();
    }

    @Override
    public void dispatchOnZoomChanged(final float newValue, @Nullable final PointF[] fingers) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) listener.onZoomChanged(newValue, new float[]{0f, 1f}, fingers);
            }
        });
    }

    @Override
    public void dispatchOnExposureCorrectionChanged(final float newValue, @NonNull final float[] bounds, @Nullable final PointF[] fingers) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) listener.onExposureCorrectionChanged(newValue, bounds, fingers);
            }
        });
    }

    @Override
    public void dispatchOnFocusStart(@Nullable final AutoFocusCallback callback, @NonNull final PointF point) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                // The caller's own focus callback, if any, hears before the registered listeners.
                if (callback != null) callback.onAutoFocusStart(point);
                for (CameraListener listener : listeners) listener.onAutoFocusStart(point);
            }
        });
    }

    @Override
    public void dispatchOnFocusEnd(@Nullable final AutoFocusCallback callback, final boolean success, @NonNull final PointF point) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onAutoFocusEnd(success, point);
                // Colours the square before the listeners run: green on success, white otherwise.
                focusLayout.onFocusEnd(success);
                for (CameraListener listener : listeners) listener.onAutoFocusEnd(success, point);
            }
        });
    }

    @Override
    public void dispatchOnPictureTaken(@NonNull final PictureResult.Stub stub) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                // One result object is built per event and shared by all listeners.
                PictureResult result = new PictureResult(stub);
                for (CameraListener listener : listeners) listener.onPictureTaken(result);
            }
        });
    }

    @Override
    public void dispatchOnVideoTaken(@NonNull final VideoResult.Stub stub) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                VideoResult result = new VideoResult(stub);
                for (CameraListener listener : listeners) listener.onVideoTaken(result);
            }
        });
    }

    @Override
    public void dispatchOnVideoRecordingStart(final long realtimeNanos) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) listener.onVideoRecordingStart(realtimeNanos);
            }
        });
    }

    @Override
    public void dispatchOnVideoRecordingEnd() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) listener.onVideoRecordingEnd();
            }
        });
    }

    @Override
    public void dispatchOnVideoBitrateChanged(final int bitRate) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) listener.onVideoBitrateChanged(bitRate);
            }
        });
    }

    @Override
    public void dispatchOnRecordingProgress(final int progress) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) listener.onRecordingProgress(progress);
            }
        });
    }

    //endregion

    /** 3x3 grid over the preview. */
    private static class GridLinesView extends View {
        /**
         * Package-visible fields, so setGrid and setGridColor change them directly.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        GridMode mode = GridMode.OFF;

        GridLinesView(Context context) {
            super(context);
            // Semi-transparent white, alpha 160 of 255.
            paint.setColor(Color.argb(160, 255, 255, 255));
            paint.setStrokeWidth(2f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Any mode other than DRAW_3X3 draws nothing.
            if (mode != GridMode.DRAW_3X3) return;
            float width = getWidth();
            float height = getHeight();
            // i = 1 and 2 draw the two inner lines in each direction, at one and two thirds.
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(width * i / 3f, 0, width * i / 3f, height, paint);
                canvas.drawLine(0, height * i / 3f, width, height * i / 3f, paint);
            }
        }
    }

    /**
     * Focus overlay: a square at the tapped point for a few seconds, kept inside the visible area
     * that setLayout describes (the preview's ratio for the orientation mode).
     */
    public static class FocusLayout extends View {
        /**
         * Side of the square in dp, converted with the current density each time it is used.
         */
        private static final float SQUARE_DP = 72f;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Runnable hide = new Runnable() {
            @Override
            public void run() {
                focusPoint = null;
                invalidate();
            }
        };
        private PointF focusPoint;
        private int orientationMode;
        /**
         * 0 or below means no ratio has been set, and the whole view counts as visible.
         */
        private float ratio;
        private boolean focused;

        FocusLayout(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
        }

        /** Hides the square. */
        public void reset() {
            removeCallbacks(hide);
            focusPoint = null;
            focused = false;
            invalidate();
        }

        /** Redraws after the camera or layout changed. */
        public void update() {
            invalidate();
        }

        /** Visible preview: height = width x ratio (portrait) or width = height x ratio (mode 2). */
        public void setLayout(int orientationMode, float ratio) {
            this.orientationMode = orientationMode;
            this.ratio = ratio;
            invalidate();
        }

        void show(PointF point) {
            // The clamped point is stored, so near the edges the square can sit away from the
            // finger.
            focusPoint = clamp(point);
            focused = false;
            removeCallbacks(hide);
            // The timer restarts on every tap, so the square disappears FOCUS_SHOW_MS after the
            // latest tap.
            postDelayed(hide, FOCUS_SHOW_MS);
            invalidate();
        }

        void onFocusEnd(boolean success) {
            // Only changes the colour; it neither cancels nor extends the hide timer.
            focused = success;
            invalidate();
        }

        private RectF visibleArea() {
            float width = getWidth();
            float height = getHeight();
            if (ratio <= 0) return new RectF(0, 0, width, height);
            if (orientationMode == 2) {
                // Mode 2 limits the width to height x ratio and centres it: a 1000x500 view with
                // ratio 1.5 is visible over 750 px, from 125 to 875.
                float visibleWidth = Math.min(width, height * ratio);
                return new RectF((width - visibleWidth) / 2, 0, (width + visibleWidth) / 2, height);
            }
            // Other modes limit the height: a 1080x2000 view with ratio 1.5 is visible over 1620
            // px, from 190 to 1810.
            float visibleHeight = Math.min(height, width * ratio);
            return new RectF(0, (height - visibleHeight) / 2, width, (height + visibleHeight) / 2);
        }

        private PointF clamp(PointF point) {
            RectF area = visibleArea();
            // Half the square's side in pixels: 72 dp at density 3 gives 108.
            float half = SQUARE_DP * getResources().getDisplayMetrics().density / 2;
            // Keeps the whole square inside the area. If the area is narrower than the square, max
            // wins and the centre sits at left + half.
            float x = Math.max(area.left + half, Math.min(area.right - half, point.x));
            float y = Math.max(area.top + half, Math.min(area.bottom - half, point.y));
            return new PointF(x, y);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            PointF point = focusPoint;
            if (point == null) return;
            float half = SQUARE_DP * getResources().getDisplayMetrics().density / 2;
            // Green only after a successful focus end; a new tap turns it back to white.
            paint.setColor(focused ? Color.GREEN : Color.WHITE);
            canvas.drawRect(point.x - half, point.y - half, point.x + half, point.y + half, paint);
        }
    }
}
