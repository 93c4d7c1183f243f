/*
 * Runs the camera through the Camera2 API and drives one or more devices together, each held in a
 * CameraSession with its own request builder and capture session. collectCameraInfo picks one
 * camera id per requested facing. onStartEngine opens each id and builds a session, onStartBind
 * gives each session a preview surface and a capture session, and onStartPreview adds request
 * targets and starts the repeating requests; the stop methods undo these steps in reverse. Setters
 * store a value on the engine and schedule the matching per-session call on the orchestrator,
 * which edits that session's builder and re-sends its repeating request. activeCameraIndex chooses
 * the session that focus, metering, zoom, actions and characteristic lookups use, and every
 * session's capture callback forwards results to all listeners in pendingActions.
 */
package com.torbelio.cameraview.engine;

import static com.torbelio.cameraview.engine.CameraController.LOG;
import static com.torbelio.cameraview.engine.CameraController.TAG;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.camera2.params.TonemapCurve;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.torbelio.cameraview.CameraException;
import com.torbelio.cameraview.CameraInfo;
import com.torbelio.cameraview.DeviceQuirks;
import com.torbelio.cameraview.PictureResult;
import com.torbelio.cameraview.VideoResult;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.controls.CaptureMode;
import com.torbelio.cameraview.controls.Flash;
import com.torbelio.cameraview.controls.Hdr;
import com.torbelio.cameraview.controls.PictureFormat;
import com.torbelio.cameraview.controls.WhiteBalance;
import com.torbelio.cameraview.engine.action.ActionCallback;
import com.torbelio.cameraview.engine.action.ActionDispatcher;
import com.torbelio.cameraview.engine.action.CaptureAction;
import com.torbelio.cameraview.engine.action.CaptureController;
import com.torbelio.cameraview.engine.action.CaptureListener;
import com.torbelio.cameraview.engine.action.StartupAction;
import com.torbelio.cameraview.engine.mappers.FacingMapper;
import com.torbelio.cameraview.engine.meter.MeteringResetTask;
import com.torbelio.cameraview.engine.meter.MeteringTask;
import com.torbelio.cameraview.engine.offset.Axis;
import com.torbelio.cameraview.engine.offset.Reference;
import com.torbelio.cameraview.engine.options.PictureReader;
import com.torbelio.cameraview.engine.orchestrator.EngineState;
import com.torbelio.cameraview.frame.Frame;
import com.torbelio.cameraview.frame.FrameBufferManager;
import com.torbelio.cameraview.frame.FrameManager;
import com.torbelio.cameraview.gesture.AutoFocusCallback;
import com.torbelio.cameraview.internal.ViewportCalculator;
import com.torbelio.cameraview.metering.FocusPoint;
import com.torbelio.cameraview.picture.SnapshotCapture;
import com.torbelio.cameraview.picture.StillPictureCapture;
import com.torbelio.cameraview.preview.CameraPreview;
import com.torbelio.cameraview.preview.GlSurfacePreview;
import com.torbelio.cameraview.preview.SurfaceViewPreview;
import com.torbelio.cameraview.size.AspectRatio;
import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.cameraview.video.Full2VideoRecorder;
import com.torbelio.cameraview.video.GlVideoRecorder;
import com.torbelio.cameraview.video.VideoRecorder;
import com.solvifen.swiss.core.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Camera engine for the new Camera API.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressWarnings("WeakerAccess")
public class Camera2Engine extends CameraEngine implements
        ImageReader.OnImageAvailableListener,
        CaptureController {

    /**
     * Fallback frame processing format, used when setFrameProcessingFormat finds no format set yet
     * or is given a value of zero or below.
     */
    private static final int DEFAULT_FRAME_PROCESSING_FORMAT = 35;

    /**
     * Time limit for the metering task that startAutoFocus wraps with ActionDispatcher.timeout;
     * focus end is reported when the task finishes or this time runs out.
     */
    @VisibleForTesting
    static final long AF_TIMEOUT_MS = 5000L;
    /**
     * Time limit on metering before a picture or picture snapshot; the picture is taken in the
     * completion callback, which runs whether metering finished or timed out.
     */
    private static final long PICTURE_METERING_DELAY_MS = 2500L;
    /**
     * Number of curve points that enforceMinTonemapCurvePoints pads a curve up to; when the
     * manufacturer flag set in the constructor is true, half this value is used instead.
     */
    private static final int MAX_TONEMAP_POINTS = 64;

    /**
     * Flattened (input, output) pairs for a contrast curve, with inputs rising from 0 to 1; these
     * 34 floats form 17 pairs, and the constructor pads them to the minimum point count.
     */
    private static final float[] JT_VIDEO_VALUES = {0.0F, 0.0F, 0.01F, 0.055F, 0.02F, 0.1F, 0.05F, 0.21F, 0.09F, 0.31F, 0.13F, 0.38F,
            0.18F, 0.45F, 0.28F, 0.57F, 0.35F, 0.64F, 0.45F, 0.72F, 0.51F, 0.76F, 0.6F, 0.82F, 0.67F, 0.86F, 0.77F,
            0.91F, 0.88F, 0.96F, 0.97F, 0.99F, 1.0F, 1.0F};
    /**
     * Another flattened (input, output) curve with rising inputs; like the table above it is
     * padded in the constructor before use.
     */
    private static final float[] JT_LOG_VALUES = {0.0F, 0.0F, 0.01F, 0.07F, 0.03F, 0.17F, 0.05F, 0.25F, 0.07F, 0.31F, 0.09F, 0.36F,
            0.13F, 0.44F, 0.18F, 0.51F, 0.24F, 0.57F, 0.31F, 0.64F, 0.38F, 0.7F, 0.46F, 0.76F, 0.58F, 0.83F, 0.7F,
            0.89F, 0.86F, 0.95F, 0.99F, 0.99F, 1.0F, 1.0F};
    /**
     * Third flattened (input, output) curve, 36 floats or 18 pairs, also padded in the constructor
     * before applyTonemapProfile can use it.
     */
    private static final float[] JT_LOG2_VALUES = {0.0F, 0.0F, 0.01F, 0.09F, 0.03F, 0.23F, 0.07F, 0.37F, 0.12F, 0.48F, 0.17F, 0.56F,
            0.25F, 0.64F, 0.32F, 0.7F, 0.39F, 0.75F, 0.5F, 0.81F, 0.59F, 0.85F, 0.66F, 0.88F, 0.72F, 0.9F, 0.78F, 0.92F,
            0.88F, 0.95F, 0.92F, 0.96F, 0.99F, 0.98F, 1.0F, 1.0F};

    /**
     * Metering task in flight, if any; createMeteringTask aborts it before storing its
     * replacement, so at most one runs at a time.
     */
    private MeteringTask meteringTask;
    /**
     * Cached result of findWideCameraId; once it is non-null, later calls return it without
     * searching the ids again.
     */
    private String wideCameraId;
    /**
     * Cached result of findTeleCameraId, reused in the same way as wideCameraId.
     */
    private String teleCameraId;
    /**
     * Metering area built by the latest startAutoFocus from the touch point, one rectangle, and
     * handed to each new MeteringTask.
     */
    private MeteringRectangle[] meteringRegions;
    /**
     * Face reported on the previous result; processFaces uses it to pick the nearest face in the
     * next result, and enabling face detection resets it to null.
     */
    private Face trackedFace;
    /**
     * Reader for frame processor images; created once per bind in onStartBind and closed in
     * onStopBind, which clears it so the next bind rebuilds it.
     */
    private ImageReader analysisReader;
    private Surface analysisSurface;
    /**
     * Video request set by onTakeVideo; while it is set, onStartBind adds the recorder input
     * surface, and onStartPreview clears it and schedules doTakeVideo.
     */
    private VideoResult.Stub pendingVideo;
    /**
     * Still picture reader, sized to captureSize and created on the first camera of a bind; every
     * camera in that bind adds the same reader surface.
     */
    private ImageReader pictureReader;
    /**
     * Shift between System.nanoTime and elapsedRealtimeNanos, computed only when a camera reports
     * an unknown timestamp source, otherwise 0; it is passed to the preview at bind time.
     */
    private long sensorTimestampOffset = 0L;
    /**
     * Short side over long side of the preview size, set in onStartPreview and used by
     * mapFaceBounds to trim the crop region; the start value 0.5625 equals 1080 divided by 1920.
     */
    private float previewAspectRatio = 0.5625F;
    /**
     * Face count of the last processFaces call from any session; a change in it makes needSendData
     * true, and onStartPreview resets it to 0.
     */
    private int lastFaceCount = 0;
    /**
     * Opened sessions in the order their open callbacks fired; onStartBind removes any camera that
     * gets no preview output, and onStopEngine clears the list.
     */
    private List<CameraSession> cameras = new ArrayList<>();
    /**
     * Camera ids chosen by collectCameraInfo, one per matched facing, which onStartEngine opens in
     * this order.
     */
    private List<String> cameraIds = new ArrayList<>();
    /**
     * Index into cameras of the session used for actions, focus, metering and characteristic
     * lookups; activeCamera and getCharacteristic reset it to 0 when it is past the end.
     */
    private int activeCameraIndex = 0;
    private final FacingMapper facingMapper = FacingMapper.get();
    private final boolean analysisEnabled;
    /**
     * Listeners that get every session's capture callbacks; a CopyOnWriteArrayList lets a listener
     * add or remove itself while a callback loop iterates, since each loop walks a snapshot.
     */
    private final List<CaptureListener> pendingActions;
    private final CameraManager cameraManager;
    private final boolean isSamsung;
    private final boolean isSamsungS7;
    private final float[] jtVideoCurve;
    private final float[] jtLogCurve;
    private final float[] jtLog2Curve;

    /**
     * Builds the engine with no cameras open; cameras are found and opened later through
     * collectCameraInfo and onStartEngine.
     */
    public Camera2Engine(CameraController.Callback callback) {
        super(callback);
        analysisEnabled = false;
        pendingActions = new CopyOnWriteArrayList<>();
        // The camera service is looked up by its context service name and kept for id listing,
        // characteristics and opening devices.
        cameraManager = (CameraManager) getHost().getContext().getSystemService("camera");
        isSamsung = Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung");
        isSamsungS7 = Build.MODEL.toLowerCase(Locale.US).contains("sm-g93");
        // enforceMinTonemapCurvePoints reads the manufacturer flag, so these three calls must come
        // after that field is set.
        jtVideoCurve = enforceMinTonemapCurvePoints(JT_VIDEO_VALUES);
        jtLogCurve = enforceMinTonemapCurvePoints(JT_LOG_VALUES);
        jtLog2Curve = enforceMinTonemapCurvePoints(JT_LOG2_VALUES);
        // StartupAction runs last, once every field it could read through this controller has been
        // set.
        new StartupAction().start(this);
    }

    /**
     * Returns the session at activeCameraIndex, or null when no camera is open; an index past the
     * end, for example 1 after onStartBind dropped one of two cameras, is reset to 0 first.
     */
    private CameraSession activeCamera() {
        if (cameras.size() == 0) {
            return null;
        }
        if (activeCameraIndex >= cameras.size()) {
            activeCameraIndex = 0;
        }
        return cameras.get(activeCameraIndex);
    }

    /**
     * Puts each session back on a preview template: a builder whose tag differs from
     * TEMPLATE_PREVIEW is rebuilt, gets its preview and analysis targets again and is re-sent if
     * the engine is in PREVIEW; builders already tagged preview are left alone.
     */
    @EngineThread
    private void restorePreviewRequests() {
        for (CameraSession cameraSession : cameras) {
            // build() is called only to read the tag that recreateRequestBuilder stored, which
            // records the template the builder came from.
            if ((Integer) cameraSession.getRequestBuilder().build().getTag() != CameraDevice.TEMPLATE_PREVIEW) {
                try {
                    recreateRequestBuilder(cameraSession, CameraDevice.TEMPLATE_PREVIEW);
                    addSurfaceTargets(cameraSession);
                    applyRepeatingRequest(cameraSession, true, 3);
                } catch (CameraAccessException e) {
                    throw toEngineException(e);
                }
            }
        }
    }

    /**
     * Used to create {@link CameraException} from onError().
     * @param code the Camera2 onError() code
     * @return a CameraException
     */
    @NonNull
    private CameraException cameraErrorFromCode(int code) {
        // The five device error codes below map to reason 1; any other code keeps reason 0.
        int reason = 0;
        switch (code) {
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                reason = 1;
                break;
        }
        return new CameraException(reason);
    }

    /**
     * Runs AutoFocusTrigger as a one-step sequence, so it works on the active camera's builder and
     * last result.
     */
    @EngineThread
    public void triggerAutoFocus() {
        ActionDispatcher.sequence(new AutoFocusTrigger()).start(this);
    }

    /**
     * Runs UnlockAutofocusAction as a one-step sequence against this controller.
     */
    public void unlockAutoFocus() {
        ActionDispatcher.sequence(new UnlockAutofocusAction()).start(this);
    }

    /**
     * Cancels any autofocus trigger on the active camera first, which sends a CANCEL capture and
     * returns the trigger to IDLE, then runs ResetMeteringAction followed by MeteringResetTask in
     * that order.
     */
    @EngineThread
    public void resetMetering() {
        final CameraSession camera = activeCamera();
        if (camera != null) {
            camera.cancelAutoFocus();
        }
        ActionDispatcher.sequence(new ResetMeteringAction(), new MeteringResetTask()).start(this);
    }

    @EngineThread
    public void unlockExposure() {
        // Runs UnlockExposureAction as a one-step sequence, which clears the AE lock on the active
        // builder.
        ActionDispatcher.sequence(new UnlockExposureAction()).start(this);
    }

    @EngineThread
    public void cancelAutoFocusTrigger() {
        // Runs CancelAutoFocusTrigger as a one-step sequence, setting the AF trigger to CANCEL on
        // the active builder.
        ActionDispatcher.sequence(new CancelAutoFocusTrigger()).start(this);
    }

    @Override
    @NonNull
    public TonemapProfile getTonemapProfile() {
        // With no open camera this reports TONEMAPPROFILE_OFF instead of a session value.
        if (activeCamera() != null) {
            return activeCamera().getTonemapProfile();
        }
        return TonemapProfile.TONEMAPPROFILE_OFF;
    }

    @Override
    public float getZoom() {
        CameraSession camera = activeCamera();
        // The zoom of the active session is returned; with no camera open the result is 0.
        if (camera != null) {
            return camera.getZoom();
        }
        return 0.0F;
    }

    @Override
    public boolean isOutputEnabled() {
        // Reports the active session's output flag, which lockExposure clears and the unlock
        // actions set again; false when no camera is open.
        if (activeCamera() != null) {
            return activeCamera().isOutputEnabled();
        } else return false;
    }

    @Override
    @NonNull
    @EngineThread
    protected Task<Void> onStartBind() {
        // Sets up surfaces, readers and one capture session per camera; the returned task resolves
        // once the last camera in loop order is configured, on a configure failure, or at once
        // when nothing is left to bind.
        LOG.i("onStartBind:", "Started");
        final TaskCompletionSource<Void> bindTask = new TaskCompletionSource<>();
        // Capture and preview stream sizes are computed first because the preview surfaces,
        // picture reader and recorder below are sized from them.
        captureSize = computeCaptureSize();
        previewStreamSize = computePreviewStreamSize();
        preview.clearSurfaces();
        // The timestamp offset from onStartEngine goes to the preview before any surface is made.
        preview.setSensorTimestampOffset(sensorTimestampOffset);
        // With no open camera nothing can be configured, so the bind resolves at once.
        if (cameras.size() == 0) {
            bindTask.trySetResult(null);
            return bindTask.getTask();
        }
        // Keeps the index in range in case cameras shrank since it was last set, for example 2
        // with two cameras becomes 0.
        activeCameraIndex = activeCameraIndex % cameras.size();
        // The preview is told whether the active camera is front-facing when several cameras share
        // the view; a single camera always sets false.
        if (cameras.size() > 1 && cameras.get(activeCameraIndex).getCharacteristics().get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
            preview.setFrontCameraFirst(true);
        } else {
            preview.setFrontCameraFirst(false);
        }
        // The loop starts at the active camera and wraps, so preview output 0 goes to the active
        // camera; with two cameras and active index 1, i=0 binds camera 1 and i=1 binds camera 0.
        for (int i = 0; i < cameras.size(); i++) {
            int index = (activeCameraIndex + i) % cameras.size();
            final CameraSession camera = cameras.get(index);
            final Object output = preview.getOutput(i);
            if (output == null) {
                // No output for this index: drop the camera and go on with the next one.
                cameras.remove(camera);
                // Removal shrinks the list, so when entries remain at or after position i, i is
                // stepped back to revisit this position with the new size; otherwise the bind
                // resolves and the loop ends.
                if (i < cameras.size()) {
                    i--;
                } else {
                    bindTask.trySetResult(null);
                    break;
                }
                continue;
            }

            // 1. Surface list.
            List<Surface> outputSurfaces = new ArrayList<>();

            // 2. Surface from the camera preview...
            Class<?> outputClass = preview.getOutputClass();
            final Surface surface;
            if (outputClass == SurfaceHolder.class) {
                try {
                    // Tasks.call runs the callable on the main thread and Tasks.await blocks this
                    // engine thread until it finishes, so the holder already has the fixed size
                    // when its surface is taken below.
                    Tasks.await(Tasks.call(new Callable<Void>() {
                        @Override
                        public Void call() {
                            ((SurfaceHolder) output).setFixedSize(
                                    previewStreamSize.getWidth(),
                                    previewStreamSize.getHeight());
                            return null;
                        }
                    }));
                } catch (ExecutionException | InterruptedException e) {
                    // A failed or interrupted resize is raised as a CameraException with reason 1.
                    throw new CameraException(e, 1);
                }
                surface = ((SurfaceHolder) output).getSurface();
            } else if (outputClass == SurfaceTexture.class) {
                if (output == null) {
                    Logger.debug(TAG, "output == null");
                    getHost().dispatchOnCameraClosed();
                    bindTask.trySetResult(null);
                    return bindTask.getTask();
                }
                ((SurfaceTexture) output).setDefaultBufferSize(
                        previewStreamSize.getWidth(),
                        previewStreamSize.getHeight());
                surface = new Surface((SurfaceTexture) output);
            } else {
                // Only SurfaceHolder and SurfaceTexture outputs are handled; any other output
                // class fails the bind.
                throw new RuntimeException("Unknown CameraPreview output class.");
            }
            // The session keeps its surface for addSurfaceTargets and its display index for
            // getPreviewRect, which reads the preview's display rect at that index.
            camera.setSurface(surface);
            camera.setDisplayIndex(i);
            outputSurfaces.add(surface);

            // 3. Video or picture surfaces.
            if (getCaptureMode() == CaptureMode.VIDEO && pendingVideo != null) {
                if (videoRecorder == null) {
                    Full2VideoRecorder full2VideoRecorder = new Full2VideoRecorder(this, camera.getCameraId());
                    try {
                        Surface videoSurface = full2VideoRecorder.createInputSurface(pendingVideo);
                        outputSurfaces.add(videoSurface);
                    } catch (Full2VideoRecorder.RecorderException e) {
                        throw new CameraException(e, 1);
                    }

                    videoRecorder = full2VideoRecorder;
                } else {
                    Surface recorderSurface = ((Full2VideoRecorder) videoRecorder).getInputSurface();
                    outputSurfaces.add(recorderSurface);
                }
            }

            if (getCaptureMode() == CaptureMode.PICTURE) {
                final int format;
                // The picture reader format follows pictureFormat; any value other than JPEG or
                // DNG fails the bind.
                switch (pictureFormat) {
                    case JPEG:
                        format = ImageFormat.JPEG;
                        break;
                    case DNG:
                        format = ImageFormat.RAW_SENSOR;
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown format:" + pictureFormat);
                }
                // The reader is made once per bind with a limit of two images and shared by every
                // camera in this loop; onStopBind closes it so a new size or format takes effect
                // on the next bind.
                if (pictureReader == null) {
                    pictureReader = ImageReader.newInstance(
                            captureSize.getWidth(),
                            captureSize.getHeight(),
                            format, 2);
                }
                outputSurfaces.add(pictureReader.getSurface());
            }

            // 4. Frame processing
            if (hasFrameProcessors()) {
                // The processing size is recomputed for each camera, but the reader is created
                // only on the first pass, with one more image than the frame pool holds.
                CameraSize analysisSize = frameProcessingSize = computeFrameProcessingSize();
                if (analysisReader == null) {
                    analysisReader = ImageReader.newInstance(analysisSize.getWidth(), frameProcessingSize.getHeight(), frameProcessingFormat, getFrameProcessingPoolSize() + 1);
                    // A null handler makes the reader deliver onImageAvailable on the looper of
                    // the thread that set the listener.
                    analysisReader.setOnImageAvailableListener(this, null);
                    analysisSurface = analysisReader.getSurface();
                }
                outputSurfaces.add(analysisSurface);
            } else {
                // Without frame processors the analysis fields are cleared, so addSurfaceTargets
                // and removeSurfaceTargets skip the analysis surface.
                analysisReader = null;
                frameProcessingSize = null;
                analysisSurface = null;
            }

            // 5. Go
            try {
                // The engine's handler delivers session callbacks on this (the engine) thread.
                camera.getCameraDevice().createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session) {
                        // setCaptureSession aborts and closes any older session of this camera
                        // before storing the new one.
                        camera.setCaptureSession(session);
                        LOG.i(camera.getCameraId(), " onStartBind:", "Completed");

                        // The bind completes once the last camera of the loop is configured.
                        if (cameras.size() > 0 && camera == cameras.get((activeCameraIndex + cameras.size() - 1) % cameras.size())) {
                            bindTask.trySetResult(null);
                        }
                    }

                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                        // A failed configuration still resolves the bind, so the start sequence
                        // does not wait forever; this camera's session is not replaced.
                        LOG.e("onConfigureFailed! Session", session);
                        bindTask.trySetResult(null);
                    }

                    @Override
                    public void onReady(@NonNull CameraCaptureSession session) {
                        super.onReady(session);
                        LOG.i("CameraCaptureSession.StateCallback reported onReady.");
                    }
                }, getOrchestrator().getHandler());
            } catch (CameraAccessException e) {
                throw toEngineException(e);
            }
        }

        // The task may still be pending here; the configure callbacks above resolve it later on
        // the engine handler.
        return bindTask.getTask();
    }

    @Override
    @SuppressLint("MissingPermission")
    @NonNull
    @EngineThread
    protected Task<CameraInfo> onStartEngine() {
        // Opens every collected camera id; the task resolves with the first opened camera's info
        // when the callback for the last id in cameraIds runs, or fails on the first error.
        final TaskCompletionSource<CameraInfo> task = new TaskCompletionSource<>();

        try {
            // Only the first camera that reports an unknown timestamp source sets the offset.
            sensorTimestampOffset = 0L;

            for (final String cameraId : cameraIds) {
                // A null handler makes the device callbacks run on the looper of the calling
                // thread.
                cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(@NonNull CameraDevice camera) {
                        CameraSession cameraSession = new CameraSession();
                        cameraSession.setCameraId(cameraId);
                        cameraSession.setCameraDevice(camera);
                        Log.e(TAG, "collectCameraInfo onOpened: " + camera.getId());
                        try {
                            LOG.e("onStartEngine:", "Opened camera device", cameraId);
                            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                            // Compute sensor timestamp offset, if possible.
                            if (sensorTimestampOffset == 0L && characteristics.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE) == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN) {
                                sensorTimestampOffset = System.nanoTime() - SystemClock.elapsedRealtimeNanos();
                            }
                            Logger.debug(TAG, "SENSOR_INFO_TIMESTAMP_SOURCE == " + String.valueOf((Object) characteristics.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)));
                            Logger.debug("bbb", "mSensorTimestampOffset == " + sensorTimestampOffset);
                            Logger.debug("bbb", "System.nanoTime() === " + System.nanoTime() + ", SystemClock.elapsedRealtimeNanos() === " + SystemClock.elapsedRealtimeNanos());
                            // Set up the available sizes.
                            cameraSession.setCharacteristics(characteristics);
                            StreamConfigurationMap streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            // supportsOutput is set again by each opened camera, so the camera
                            // that opens last decides its final value.
                            supportsOutput = false;
                            if (streamMap != null && outputSizeConfig != null && outputSizeConfig.supports(0)) {
                                supportsOutput = true;
                            }

                            // Whether the sensor and view axes are swapped, passed to
                            // PictureReader so that its sizes match the view's orientation.
                            boolean flip = getAngles().flip(Reference.SENSOR, Reference.VIEW);
                            final int outputFormat;
                            switch (pictureFormat) {
                                case JPEG:
                                    outputFormat = ImageFormat.JPEG;
                                    break;
                                case DNG:
                                    outputFormat = ImageFormat.RAW_SENSOR;
                                    break;
                                default:
                                    throw new IllegalArgumentException("Unknown format:" + pictureFormat);
                            }
                            // Each camera gets its own PictureReader, which also serves as that
                            // camera's CameraInfo for supports checks.
                            PictureReader cameraOptions = new PictureReader(cameraManager, cameraId, flip, outputFormat);

                            cameraSession.setPictureReader(cameraOptions);
                            // Sessions are appended in the order their open callbacks run, which
                            // is the order the rest of the engine indexes them by.
                            cameras.add(cameraSession);

                            // The first camera to open provides the engine-level cameraInfo;
                            // selectCameraForPoint can later swap it for another session's.
                            if (cameraInfo == null) {
                                cameraInfo = cameraOptions;
                            }

                            // Initial builder
                            recreateRequestBuilder(cameraSession, CameraDevice.TEMPLATE_PREVIEW);
                        } catch (CameraAccessException e) {
                            // A failure rejects the engine start; the return skips the completion
                            // check below for this camera.
                            task.trySetException(toEngineException(e));
                            return;
                        }
                        // The id captured here is the same String object taken from cameraIds, so
                        // the == test matches when this callback belongs to the last listed id.
                        if (cameraId == cameraIds.get(cameraIds.size() - 1)) {
                            task.trySetResult(cameraInfo);
                        }
                    }

                    @Override
                    public void onError(@NonNull CameraDevice camera, int error) {
                        // An error after the start task has completed is thrown as a
                        // CameraException with reason 3; before that it rejects the task with the
                        // mapped reason.
                        if (task.getTask().isComplete()) {
                            // The task has already been resolved.
                            LOG.e("CameraDevice.StateCallback reported an error:", error);
                            throw new CameraException(3);
                        }
                        task.trySetException(cameraErrorFromCode(error));
                    }

                    @Override
                    public void onDisconnected(@NonNull CameraDevice camera) {
                        // A disconnect is only reported to the host; the session stays in cameras
                        // until onStopEngine.
                        getHost().dispatchOnCameraClosed();
                    }
                }, null);
            }
        } catch (CameraAccessException e) {
            throw toEngineException(e);
        }
        return task.getTask();
    }

    @Override
    @NonNull
    @EngineThread
    protected Task<Void> onStartPreview() {
        // Starts streaming on every bound camera and resolves once the active camera delivers its
        // first completed capture, or at once when no camera is open.
        getHost().onPreviewStarting();
        CameraSize previewSize = getSize(Reference.VIEW);
        if (previewSize == null) {
            throw new IllegalStateException("previewStreamSize should not be null at this point.");
        }

        // Start the preview
        lastFaceCount = 0;
        preview.setStreamSize(previewSize.getWidth(), previewSize.getHeight());
        // The ratio is always short side over long side; for example 1920x1080 gives 1080 / 1920 =
        // 0.5625 whatever the orientation.
        if (previewSize.getWidth() > previewSize.getHeight()) {
            previewAspectRatio = (1.0f * previewSize.getHeight()) / previewSize.getWidth();
        } else {
            previewAspectRatio = (1.0f * previewSize.getWidth()) / previewSize.getHeight();
        }
        // The preview is drawn rotated by the absolute angle from the base reference to the view.
        int previewAngle = getAngles().offset(Reference.BASE, Reference.VIEW, Axis.ABSOLUTE);
        preview.setDrawRotation(previewAngle);

        if (hasFrameProcessors()) {
            // The frame manager uses the format and size chosen in onStartBind, so it must be set
            // up before the analysis surface starts getting frames.
            getFrameManager().setUp(frameProcessingFormat, frameProcessingSize, getAngles());
        }

        for (CameraSession session : cameras) {
            addSurfaceTargets(session);
            // Passing false skips the PREVIEW state check, so the repeating request is sent while
            // the engine is still moving into preview.
            session.applyRepeatingRequest(false, 2);
        }
        // Mirroring applies only with a single camera that faces front; with two cameras the
        // preview is never mirrored here.
        preview.setMirror(!hasTwoCameras()
                && facings[0] == CameraFacing.FRONT);

        // The pending video is taken once and cleared, then recording starts when the engine
        // reaches PREVIEW.
        final VideoResult.Stub pending = pendingVideo;
        if (pending != null) {
            pendingVideo = null;
            getOrchestrator().scheduleStateful("do take video", EngineState.PREVIEW, new Runnable() {
                @Override
                public void run() {
                    doTakeVideo(pending);
                }
            });
        }

        // Return
        final TaskCompletionSource<Void> previewTask = new TaskCompletionSource<>();
        if (cameras.size() > 0) {
            // This action waits for the first completed capture, ends itself with
            // setState(Integer.MAX_VALUE) and resolves the preview task.
            new CaptureAction() {

                @Override
                public void onCaptureCompleted(@NonNull CaptureController controller, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(controller, request, result);
                    setState(Integer.MAX_VALUE);
                    previewTask.trySetResult(null);
                }
            }.start(this);
        } else {
            previewTask.trySetResult(null);
        }

        return previewTask.getTask();
    }

    @Override
    @NonNull
    @EngineThread
    protected Task<Void> onStopBind() {
        // Releases what onStartBind created, so the next bind builds readers, sizes and capture
        // sessions from scratch.
        LOG.e("onStopBind:", "About to clean up.");
        // Set to null all of the things that we'll re-create onStartBind.
        analysisSurface = null;
        previewStreamSize = null;
        captureSize = null;
        frameProcessingSize = null;
        // Closing releases the reader's buffers; the field is nulled so that onStartBind creates a
        // new reader.
        if (analysisReader != null) {
            analysisReader.close();
            analysisReader = null;
        }
        if (pictureReader != null) {
            pictureReader.close();
            pictureReader = null;
        }
        for (CameraSession session : cameras) {
            session.setSurface(null);
            // Passing null aborts and closes the current capture session and leaves none in place.
            session.setCaptureSession(null);
        }

        preview.clearSurfaces();
        LOG.e("onStopBind:", "Returning.");
        return Tasks.forResult(null);
    }

    @Override
    @NonNull
    @EngineThread
    protected Task<Void> onStopEngine() {
        // Closes every camera device and clears each session's device, characteristics and
        // builder; listeners in pendingActions are aborted inside the loop, once per session.
        for (CameraSession session : cameras) {
            try {
                LOG.i("onStopEngine:", "Clean up.", "Releasing camera.");
                session.getCameraDevice().close();
                LOG.i("onStopEngine:", "Clean up.", "Released camera.");
            } catch (Exception e) {
                LOG.w("onStopEngine:", "Clean up.", "Exception while releasing camera.", e);
            }
            session.setCameraDevice(null);

            LOG.i("onStopEngine:", "Aborting actions.");
            for (CaptureListener action : pendingActions) {
                action.abort(this);
            }

            session.setCharacteristics(null);
            session.setRequestBuilder(null);
        }
        // cameras is emptied and cameraInfo cleared, so the next onStartEngine starts from
        // nothing.
        cameras.clear();
        cameraInfo = null;

        LOG.w("onStopEngine:", "Returning.");
        return Tasks.forResult(null);
    }

    @Override
    @NonNull
    @EngineThread
    protected Task<Void> onStopPreview() {
        LOG.e("onStopPreview:", "Started.");
        // Stops frame delivery, removes the preview and analysis targets from each builder and
        // drops the last result so listeners do not read a stale one.
        if (hasFrameProcessors()) {
            getFrameManager().release();
        }
        for (CameraSession session : cameras) {
            removeSurfaceTargets(session);
            session.setLastResult(null);
        }

        LOG.e("onStopPreview:", "Returning.");
        return Tasks.forResult(null);
    }

    @Override
    public CameraController.SupportLevel getSupportLevel() {
        if (cameras.size() > 0) {
            // Support is judged from the first camera in the list only; a mode other than 0 counts
            // as support.
            return cameras.get(0).getFaceDetectMode() != 0 ?
                    CameraController.SupportLevel.support : CameraController.SupportLevel.unSupport;
        } else {
            return CameraController.SupportLevel.unKnown;
        }
    }

    //region Frame processing

    @SuppressWarnings("NullableProblems")
    @Override
    @EngineThread
    public void onImageAvailable(ImageReader reader) {
        // Takes the newest frame for the frame processors, closing it when the engine is not
        // steadily in preview.
        LOG.v("onImageAvailable:", "trying to acquire Image.");
        Image image = null;
        try {
            // acquireLatestImage drops older queued images; any exception is treated the same as
            // getting no image.
            image = reader.acquireLatestImage();
        } catch (Exception ignored) {
        }
        if (image == null) {
            LOG.w("onImageAvailable:", "failed to acquire Image!");
            return;
        }

        // An image that arrives outside a steady PREVIEW state is closed at once so the reader
        // gets its buffer back.
        if (getState() != EngineState.PREVIEW || isChangingState()) {
            LOG.i("onImageAvailable:", "Image acquired in wrong state. Closing it now.");
            image.close();
            return;
        }

        // getFrame returns null when the pool has no free frame, and the image is then dropped.
        Frame frame = getFrameManager().getFrame(image,
                System.currentTimeMillis());
        if (frame != null) {
            LOG.v("onImageAvailable:", "Image acquired, dispatching.");
            getHost().dispatchFrame(frame);
        } else {
            LOG.i("onImageAvailable:", "Image acquired, but no free frames. DROPPING.");
        }
    }

    @Override
    @NonNull
    protected FrameManager createFrameManager(int poolSize) {
        // Frames for processors come from a FrameBufferManager holding poolSize frames.
        return new FrameBufferManager(poolSize);
    }

    //endregion

    //region Sizes

    @Override
    @NonNull
    @EngineThread
    protected List<CameraSize> getFrameSizes() {
        // Returns the sizes in the frame processing format that every open camera supports,
        // keeping the first camera's order; for A {640x480, 1280x720} and B {1280x720} the result
        // is [1280x720]; with no camera open the loop never runs and null is returned.
        List<CameraSize> frameSizes = null;
        try {
            for (CameraSession session : cameras) {
                StreamConfigurationMap streamMap = cameraManager.getCameraCharacteristics(session.getCameraId())
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                // A missing stream configuration map is raised as a RuntimeException.
                if (streamMap == null) {
                    throw new RuntimeException("StreamConfigurationMap is null. Should not happen.");
                }
                Size[] rawFrameSizes = streamMap.getOutputSizes(frameProcessingFormat);
                if (frameSizes == null) {
                    frameSizes = new ArrayList<>(rawFrameSizes.length);
                    for (Size size : rawFrameSizes) {
                        CameraSize add = new CameraSize(size.getWidth(), size.getHeight());
                        if (!frameSizes.contains(add)) {
                            frameSizes.add(add);
                        }
                    }
                } else {
                    // Keep only the sizes that every camera supports.
                    List<CameraSize> rightSizes = new ArrayList<>(rawFrameSizes.length);
                    for (Size size : rawFrameSizes) {
                        CameraSize add = new CameraSize(size.getWidth(), size.getHeight());
                        if (!rightSizes.contains(add)) {
                            rightSizes.add(add);
                        }
                    }
                    // i grows only when the size is kept, so the entry that slides into place
                    // after a removal is still checked.
                    for (int i = 0; i < frameSizes.size(); ) {
                        if (!rightSizes.contains(frameSizes.get(i))) {
                            frameSizes.remove(i);
                        } else {
                            i++;
                        }
                    }
                }
            }

            return frameSizes;
        } catch (CameraAccessException e) {
            throw toEngineException(e);
        }
    }

    @NonNull
    @Override
    @EngineThread
    protected List<CameraSize> getSurfaceSizes() {
        // Same intersection as getFrameSizes, but over the sizes offered for the preview's output
        // class.
        List<CameraSize> previewSizes = null;
        try {
            for (CameraSession session : cameras) {
                StreamConfigurationMap streamMap = cameraManager.getCameraCharacteristics(session.getCameraId()).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (streamMap == null) {
                    throw new RuntimeException("StreamConfigurationMap is null. Should not happen.");
                }
                Size[] rawSurfaceSizes = streamMap.getOutputSizes(preview.getOutputClass());
                if (previewSizes == null) {
                    previewSizes = new ArrayList<>(rawSurfaceSizes.length);
                    for (Size size : rawSurfaceSizes) {
                        CameraSize add = new CameraSize(size.getWidth(), size.getHeight());
                        if (!previewSizes.contains(add)) {
                            previewSizes.add(add);
                        }
                    }
                } else {
                    // Keep only the sizes that every camera supports.
                    List<CameraSize> rightSizes = new ArrayList<>(rawSurfaceSizes.length);
                    for (Size size : rawSurfaceSizes) {
                        CameraSize add = new CameraSize(size.getWidth(), size.getHeight());
                        if (!rightSizes.contains(add)) {
                            rightSizes.add(add);
                        }
                    }
                    // After a removal i is stepped back so the entry that moved into position i is
                    // checked next.
                    for (int i = 0; i < previewSizes.size(); i++) {
                        if (!rightSizes.contains(previewSizes.get(i))) {
                            previewSizes.remove(i);
                            i--;
                        }
                    }
                }
            }
            return previewSizes;
        } catch (CameraAccessException e) {
            throw toEngineException(e);
        }
    }

    //endregion

    //region Preview

    @EngineThread
    @Override
    protected void onPreviewStreamSizeChanged() {
        // A new preview stream size needs new surfaces and capture sessions, so the whole bind is
        // redone.
        LOG.e("onPreviewStreamSizeChanged:", "Calling restartBind().");
        restartBind();
    }

    @EngineThread
    protected void refreshPreviewRequest() {
        // Re-sends only the active camera's builder, and only when the engine is steadily in
        // PREVIEW.
        applyRepeatingRequest(activeCamera(), true, 3);
    }

    //endregion

    @EngineThread
    public void lockExposure() {
        // Sets CONTROL_AE_LOCK on the active camera's builder and clears the active session's
        // output flag; nothing changes when no builder is available.
        ActionDispatcher.sequence(new CaptureAction() {

            @Override
            protected void onStart(@NonNull CaptureController controller) {
                super.onStart(controller);
                CaptureRequest.Builder builder = controller.getCaptureRequestBuilder(this);
                if (builder != null) {
                    CameraSession session = activeCamera();
                    if (session != null) {
                        session.setOutputEnabled(false);
                    }
                    builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                }
            }
        }).start(this);
    }

    @Override
    public float getExposureCorrectionAt(int index) {
        // Any index past the list end reads as 0 EV instead of failing.
        if (index >= cameras.size()) {
            return 0.0F;
        }
        return cameras.get(index).getExposureCompensation();
    }

    @Override
    public void setVideoStabilization(boolean enabled) {
        // The engine flag is kept for later builders, and each session writes the mode at once if
        // its camera supports stabilization.
        super.setVideoStabilization(enabled);
        for (CameraSession session : cameras) {
            session.setVideoStabilization(enabled);
        }
    }

    @Override
    public void setHasFrameProcessors(final boolean hasFrameProcessors) {
        // Runs on the orchestrator; while a bound engine is changing state it schedules itself
        // again instead of applying, then stores the flag and rebinds so readers match the new
        // value.
        getOrchestrator().schedule("has frame processors (" + hasFrameProcessors + ")", true, new Runnable() {
            @Override
            public void run() {
                if (getState().isAtLeast(EngineState.BIND) && isChangingState()) {
                    setHasFrameProcessors(hasFrameProcessors);
                    return;
                }
                Camera2Engine.this.hasFrameProcessors = hasFrameProcessors;
                if (getState().isAtLeast(EngineState.BIND)) {
                    restartBind();
                }
            }
        });
    }

    @Override
    public boolean hasTwoCameras() {
        return cameras != null && cameras.size() == 2;
    }

    @Override
    public void setFrameProcessingFormat(final int format) {
        // A format of 0 is set to the default at once, so readers made before the scheduled step
        // runs have a usable format.
        if (frameProcessingFormat == 0) {
            frameProcessingFormat = DEFAULT_FRAME_PROCESSING_FORMAT;
        }
        getOrchestrator().schedule("frame processing format (" + format + ")", true, new Runnable() {
            @Override
            public void run() {
                if (getState().isAtLeast(EngineState.BIND) && isChangingState()) {
                    setFrameProcessingFormat(format);
                    return;
                }
                // Values of zero or below become the default, for example -1; a bound engine is
                // then rebound to rebuild the analysis reader.
                frameProcessingFormat = format <= 0 ? DEFAULT_FRAME_PROCESSING_FORMAT : format;
                if (getState().isAtLeast(EngineState.BIND)) {
                    restartBind();
                }
            }
        });
    }

    @Override
    public void setPlaySounds(boolean playSounds) {
        this.playSounds = playSounds;
        // The sound task is resolved at once, so nothing that waits on it is held up.
        playSoundsTask = Tasks.forResult(null);
    }

    @Override
    @Nullable
    public CameraInfo getOtherCameraInfo() {
        // For two cameras, 1 - activeCameraIndex picks the non-active session and returns its
        // PictureReader as its info.
        if (cameras.size() > 1) {
            return cameras.get(1 - activeCameraIndex).getPictureReader();
        }
        return null;
    }

    @Override
    public int getSensorOrientation() {
        // The orientation comes from the first camera in the list; with no camera open the result
        // is 0.
        if (cameras.size() > 0) {
            return cameras.get(0).getSensorOrientation();
        }
        return 0;
    }

    @Override
    public int getActiveCameraPosition() {
        // Maps the list index to a display position: position 0 when front-first order and index 0
        // or back-first order and index 1, otherwise 1; with one camera it is 0.
        if (cameras.size() > 1) {
            if ((preview.isFrontCameraFirst() && activeCameraIndex == 0)
                    || (!preview.isFrontCameraFirst() && activeCameraIndex == 1)) {
                return 0;
            }
            return 1;
        }
        return 0;
    }

    @Override
    public final float getExposureCorrection() {
        // Reads the active session's stored compensation value; 0 when no camera is open.
        if (activeCamera() != null) {
            return activeCamera().getExposureCompensation();
        }
        return 0.0F;
    }

    //region Parameters

    /**
     * Enforces the current parameters on the given builder.
     *
     * @param builder the request builder
     * @param sourceBuilder the builder to copy the metering regions and focus mode from
     */
    private void applyAllParameters(@NonNull CaptureRequest.Builder builder, @Nullable CaptureRequest.Builder sourceBuilder) {
        // Resets AF trigger and control mode, then applies the engine-level settings; the apply
        // methods below mostly read engine fields, so the values passed here are used only where
        // an apply step fails.
        LOG.i("applyAllParameters:", "called for tag", builder.build().getTag());
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        applyAutoFocusMode(builder);
        applyFlashMode(builder, Flash.OFF);

        applyLocation(builder, null);
        applyWhiteBalance(builder, WhiteBalance.AUTO);
        applyHdrMode(builder, Hdr.OFF);
        applyZoom(builder, 0.0F);
        applyExposureCompensation(builder, 0.0F);
        applyPreviewFrameRate(builder, previewFrameRate);
        // The stabilization mode is written only when the device supports it; otherwise the key is
        // left as the template set it.
        if (videoStabilization && isVideoStabilizationSupported()) {
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
        } else if (isVideoStabilizationSupported()) {
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        }

        // Regions and AF mode are copied last, so the source's AF mode overrides the one chosen by
        // applyAutoFocusMode above.
        if (sourceBuilder != null) {
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, sourceBuilder.get(CaptureRequest.CONTROL_AF_REGIONS));
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, sourceBuilder.get(CaptureRequest.CONTROL_AE_REGIONS));
            builder.set(CaptureRequest.CONTROL_AWB_REGIONS, sourceBuilder.get(CaptureRequest.CONTROL_AWB_REGIONS));
            builder.set(CaptureRequest.CONTROL_AF_MODE, sourceBuilder.get(CaptureRequest.CONTROL_AF_MODE));
        }
    }

    protected void applyAutoFocusMode(@NonNull CaptureRequest.Builder builder) {
        // Preference order: continuous video in video mode, then continuous picture, then auto,
        // then off; in video mode with continuous video available but focus locked by a device
        // quirk, nothing is set and no other mode is tried.
        int[] modes = getCharacteristic(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[0]);
        List<Integer> afModes = new ArrayList<>();
        for (int mode : modes) {
            afModes.add(mode);
        }
        if (getCaptureMode() == CaptureMode.VIDEO
                && afModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
            if (!DeviceQuirks.get(getHost().getContext()).isFocusLocked()) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            }
        } else if (afModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        } else if (afModes.contains(CaptureRequest.CONTROL_AF_MODE_AUTO)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        } else if (afModes.contains(CaptureRequest.CONTROL_AF_MODE_OFF)) {
            // With focus off, focus distance 0 is written along with the mode.
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            // For fixed focus, we need to set this distance to 0.
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);
        }
    }

    @Override
    public void setFlashMode(@NonNull final Flash flash) {
        // The value is stored at once and sent to each session when the engine reaches at least
        // ENGINE; flashTask tracks that scheduled step.
        flashMode = flash;
        flashTask = getOrchestrator().scheduleStateful("flash (" + flash + ")",
                EngineState.ENGINE,
                new Runnable() {
                    @Override
                    public void run() {
                        for (CameraSession cameraSession : cameras) {
                            cameraSession.setFlashMode(flash);
                        }
                    }
                });
    }

    protected boolean applyFlashMode(@NonNull CaptureRequest.Builder builder, @NonNull Flash flash) {
        // Support is checked against the engine's flashMode field, not the argument; the first
        // mapped AE and flash pair whose AE mode the camera lists is written.
        if (cameraInfo.supportsFlash(flashMode)) {
            int[] modes = getCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[0]);
            List<Integer> aeModes = new ArrayList<>();
            for (int mode : modes) {
                aeModes.add(mode);
            }
            List<Pair<Integer, Integer>> mapped = facingMapper.mapFlash(flashMode);
            for (Pair<Integer, Integer> entry : mapped) {
                if (aeModes.contains(entry.first)) {
                    LOG.i("applyFlash: setting CONTROL_AE_MODE to", entry.first);
                    LOG.i("applyFlash: setting FLASH_MODE to", entry.second);
                    builder.set(CaptureRequest.CONTROL_AE_MODE, entry.first);
                    builder.set(CaptureRequest.FLASH_MODE, entry.second);
                    return true;
                }
            }
        }
        // When no pair can be applied, the argument replaces flashMode and false is returned.
        flashMode = flash;
        return false;
    }

    @Override
    public void setLocation(@Nullable final Location location) {
        locationValue = location;
        locationTask = getOrchestrator().scheduleStateful("location",
                EngineState.ENGINE,
                new Runnable() {
                    @Override
                    public void run() {
                        for (CameraSession cameraSession : cameras) {
                            cameraSession.setLocation(location);
                        }
                    }
                });
    }

    protected boolean applyLocation(@NonNull CaptureRequest.Builder builder, @Nullable Location location) {
        // Writes the engine's stored location when one is set; the argument is not read and the
        // result is always true.
        Location current = locationValue;
        if (current != null) {
            builder.set(CaptureRequest.JPEG_GPS_LOCATION, current);
        }
        return true;
    }

    @Override
    public void setWhiteBalance(@NonNull final WhiteBalance whiteBalance) {
        wb = whiteBalance;
        whiteBalanceTask = getOrchestrator().scheduleStateful("white balance (" + whiteBalance + ")",
                EngineState.ENGINE,
                new Runnable() {
                    @Override
                    public void run() {
                        for (CameraSession cameraSession : cameras) {
                            cameraSession.setWhiteBalance(whiteBalance);
                        }
                    }
                });
    }

    protected boolean applyWhiteBalance(@NonNull CaptureRequest.Builder builder, @NonNull WhiteBalance whiteBalance) {
        // Uses the engine's wb field; when that value is unsupported, the argument replaces it and
        // false is returned.
        if (cameraInfo.supportsWhiteBalance(wb)) {
            int whiteBalanceCamera2 = facingMapper.mapWhiteBalance(wb);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, whiteBalanceCamera2);
            return true;
        }
        wb = whiteBalance;
        return false;
    }

    @Override
    public void setHdrMode(@NonNull final Hdr hdr) {
        hdrMode = hdr;
        hdrTask = getOrchestrator().scheduleStateful("hdr (" + hdr + ")",
                EngineState.ENGINE,
                new Runnable() {
                    @Override
                    public void run() {
                        for (CameraSession cameraSession : cameras) {
                            cameraSession.setHdrMode(hdr);
                        }
                    }
                });
    }

    protected boolean applyHdrMode(@NonNull CaptureRequest.Builder builder, @NonNull Hdr hdr) {
        // Uses the engine's hdrMode field for the scene mode; when unsupported, the argument
        // replaces it and false is returned.
        if (cameraInfo.supportsHdr(hdrMode)) {
            int modeCamera2 = facingMapper.mapHdr(hdrMode);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, modeCamera2);
            return true;
        }
        hdrMode = hdr;
        return false;
    }

    @Override
    public void setZoom(final float zoom, @Nullable final PointF[] points, final boolean notify) {
        // Only the active camera zooms; with no camera open the request is dropped.
        final CameraSession cameraSession = activeCamera();
        if (cameraSession != null) {
            zoomTask = getOrchestrator().scheduleStateful("zoom (" + zoom + ")",
                    EngineState.ENGINE,
                    new Runnable() {
                        @Override
                        public void run() {
                            cameraSession.setZoom(zoom, points, notify);
                        }
                    });
        }
    }

    protected boolean applyZoom(@NonNull CaptureRequest.Builder builder, float zoom) {
        if (cameraInfo.supportsZoom()) {
            float maxZoom = getCharacteristic(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1.0F);
            // zoomValue in 0..1 maps linearly to 1..maxZoom; with max 4 and zoomValue 0.5 the
            // sensor zoom is 0.5 * 3 + 1 = 2.5.
            Rect zoomRect = computeCropRegion(zoomValue * (maxZoom - 1.0F) + 1.0F, maxZoom);
            builder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            return true;
        }
        zoomValue = zoom;
        return false;
    }

    @NonNull
    private Rect computeCropRegion(float sensorZoom, float maxZoom) {
        // The margin per side grows linearly from 0 at zoom 1 to half of (size - size / max) at
        // max; for a 4000x3000 array, max 4 and zoom 2.5, cropW 1000, dX 3000, space 750, spaceY
        // 562, giving (750, 562, 3250, 2438).
        Rect sensorSize = getCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect());
        int cropW = (int) (sensorSize.width() / maxZoom);
        int cropH = (int) (sensorSize.height() / maxZoom);
        int dX = (sensorSize.width() - cropW);
        int dY = (sensorSize.height() - cropH);
        // With max zoom 1 the float division is 0 / 0, NaN casts to 0, and the full array is
        // returned.
        int space = (int) (dX * (sensorZoom - 1) / (maxZoom - 1) / 2);
        int spaceY = (int) (dY * (sensorZoom - 1) / (maxZoom - 1) / 2);
        return new Rect(space, spaceY, sensorSize.width() - space, sensorSize.height() - spaceY);
    }

    @Override
    public void setExposureCorrection(float EVvalue,
                                      @NonNull float[] bounds,
                                      @Nullable PointF[] points,
                                      boolean notify) {
        CameraSession camera = activeCamera();
        if (camera != null) {
            // Only the active camera is changed; with no camera nothing happens.
            camera.setExposureCorrection(EVvalue, bounds, points, notify);
        }
    }

    @Override
    public void setExposureCorrectionAt(float EVvalue,
                                        @NonNull float[] bounds,
                                        @Nullable PointF[] points,
                                        boolean notify, int index) {
        // Indexes past the list end are ignored without error.
        if (index >= cameras.size()) {
            return;
        }
        CameraSession camera = cameras.get(index);
        if (camera != null) {
            camera.setExposureCorrection(EVvalue, bounds, points, notify);
        }
    }

    protected boolean applyExposureCompensation(@NonNull CaptureRequest.Builder builder, float EVvalue) {
        if (cameraInfo.supportsExposureCorrection()) {
            Rational step = getCharacteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 1));
            // EV is divided by the step and rounded; with a 1/3 step, 1.0 EV gives 3; the engine's
            // exposureCompensation field is used, not the argument.
            int value = Math.round(exposureCompensation / step.floatValue());
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            return true;
        }
        exposureCompensation = EVvalue;
        return false;
    }

    @Override
    public int findCameraIndexAt(PointF point) {
        // Finds the camera under a point and returns its display position; with no camera open, 0
        // is returned.
        int cameraIndex = -1;
        if (cameras.size() > 0) {
            int index = -1;
            // Scanning from the last index down, a later hit replaces the current one only when
            // the current rect contains it, so the innermost rect wins; no hit falls back to index
            // 0.
            for (int i = cameras.size() - 1; i >= 0; i--) {
                RectF rect = cameras.get(i).getPreviewRect();
                if (rect.contains(point.x, point.y)) {
                    if (index == -1) {
                        index = i;
                    } else if (cameras.get(index).getPreviewRect().contains(rect)) {
                        index = i;
                    }
                }
            }
            if (index == -1) {
                index = 0;
            }
            cameraIndex = index;
        }
        // The list index is mapped to a position the same way as getActiveCameraPosition.
        if (cameras.size() > 1) {
            if ((preview.isFrontCameraFirst() && cameraIndex == 0)
                    || (!preview.isFrontCameraFirst() && cameraIndex == 1)) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public void selectCameraForPoint(PointF point) {
        if (cameras.size() > 0) {
            // Same innermost-rect search as findCameraIndexAt, but the result becomes the active
            // camera and its PictureReader becomes cameraInfo.
            activeCameraIndex = -1;
            for (int i = cameras.size() - 1; i >= 0; i--) {
                RectF rect = cameras.get(i).getPreviewRect();
                if (rect.contains(point.x, point.y)) {
                    if (activeCameraIndex == -1) {
                        activeCameraIndex = i;
                    } else if (cameras.get(activeCameraIndex).getPreviewRect().contains(rect)) {
                        activeCameraIndex = i;
                    }
                }
            }
            if (activeCameraIndex == -1) {
                activeCameraIndex = 0;
            }
            cameraInfo = cameras.get(activeCameraIndex).getPictureReader();
        }
    }

    @Override
    public boolean setFaceDetectionEnabled(boolean enable) {
        // Face detection is toggled on the first camera only, and only when getSupportLevel
        // reports support.
        if (cameras.size() > 0 && getSupportLevel() == CameraController.SupportLevel.support) {
            return cameras.get(0).setFaceDetectionEnabled(enable);
        } else {
            return false;
        }
    }

    @Override
    public void setFaceDetectionListener(CameraController.FaceDetectionListener listener) {
        for (CameraSession session : cameras) {
            // Each session gets the listener and resets its reported count, so the next result is
            // delivered even when it has no faces.
            session.setFaceDetectionListener(listener);
        }
    }

    @Override
    public void setPreviewFrameRate(final float previewFrameRate) {
        // The fraction is dropped, for example 29.97 is stored as 29, before sessions are updated.
        this.previewFrameRate = (int) previewFrameRate;
        frameRateTask = getOrchestrator().scheduleStateful("preview fps (" + previewFrameRate + ")",
                EngineState.ENGINE,
                new Runnable() {
                    @Override
                    public void run() {
                        for (CameraSession cameraSession : cameras) {
                            cameraSession.setPreviewFrameRate(previewFrameRate);
                        }
                    }
                });
    }

    protected boolean applyPreviewFrameRate(@NonNull CaptureRequest.Builder builder, int previewFrameRate) {
        // A rate of 0 picks the first listed range containing 30; any other rate is fixed as
        // [rate, rate], for example 24 gives [24, 24]; the engine's field is read, not the
        // argument.
        Range<Integer>[] ranges = getCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[0]);
        for (Range<Integer> range : ranges) {
            LOG.i("applyPreviewFrameRate: fpsRange = " + range);
        }
        if (this.previewFrameRate == 0.0F) {
            for (Range<Integer> range : ranges) {
                if (range.contains(30)) {
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
                    return true;
                }
            }
            // When no range contains 30, the argument replaces the stored rate and false is
            // returned.
            this.previewFrameRate = previewFrameRate;
            return false;
        } else {
            Range<Integer> fpsRange = new Range<>(this.previewFrameRate, this.previewFrameRate);
            LOG.i("applyPreviewFrameRate: mPreviewFrameRate fpsRange = " + fpsRange);
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
            return true;
        }
    }

    @Override
    public void setPictureFormat(@NonNull final PictureFormat pictureFormat) {
        // Setting the format already in use does nothing, so no change task is scheduled.
        if (pictureFormat == this.pictureFormat) return;
        this.pictureFormat = pictureFormat;
        getOrchestrator().scheduleStateful("picture format (" + pictureFormat + ")",
                EngineState.ENGINE,
                new Runnable() {
                    @Override
                    public void run() {
                        onPictureFormatChanged();
                    }
                });
    }

    @Override
    public void startAutoFocus(@Nullable AutoFocusCallback callback, @NonNull FocusPoint point, @NonNull PointF target) {
        CameraSession session = activeCamera();
        // Only the active camera focuses; with none open, nothing happens and the callback is not
        // called.
        if (session != null) {
            session.startAutoFocus(callback, point, target);
        }
    }

    @NonNull
    private MeteringTask createMeteringTask(@Nullable FocusPoint point) {
        MeteringTask current = meteringTask;
        if (current != null) {
            current.abort(this);
        }
        CameraSession session = activeCamera();
        if (session != null) {
            applyDefaultFocusMode(session.getRequestBuilder());
        }

        meteringTask = new MeteringTask(this, point, point == null, meteringRegions);
        return meteringTask;
    }

    protected void applyDefaultFocusMode(@NonNull CaptureRequest.Builder builder) {
        // Preference order differs from applyAutoFocusMode: auto first, then continuous video in
        // video mode, then continuous picture; with none of these available the builder is left
        // unchanged.
        int[] modes = getCharacteristic(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[0]);
        List<Integer> afModes = new ArrayList<>();
        for (int mode : modes) {
            afModes.add(mode);
        }
        if (afModes.contains(CaptureRequest.CONTROL_AF_MODE_AUTO)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        } else if (getCaptureMode() == CaptureMode.VIDEO &&
                afModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        } else if (afModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }
    }

    @Override
    public void setTonemapProfile(@NonNull TonemapProfile profile) {
        // Each session applies the profile to its own builder and re-sends its repeating request.
        for (CameraSession session : cameras) {
            session.setTonemapProfile(profile);
        }
    }

    //endregion

    //region Camera filters and properties

    @EngineThread
    @Override
    protected final boolean collectCameraInfo(@NonNull CameraFacing... cameraFacings) {
        // Fills cameraIds with one id per requested facing and stores each matched camera's sensor
        // orientation; returns true when at least one facing matched.
        String[] ids;
        try {
            ids = cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            throw toEngineException(e);
        }
        // The layout is worked out once, while cameraLayout is -1; the loop counts every id whose
        // characteristics can be read, whatever its facing.
        if (cameraLayout == -1) {
            int backCameraIds = 0;
            for (String cameraId : ids) {
                try {
                    Log.e(TAG, "collectCameraInfo: cameraId == " + cameraId);
                    getCharacteristicOrDefault(cameraManager.getCameraCharacteristics(cameraId), CameraCharacteristics.LENS_FACING, -99).intValue();
                    backCameraIds++;
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "collectCameraInfo: backCameraIds === " + backCameraIds + ", frontCameraIds === 0");
            // Four or more readable cameras on API 28 or later select layout 1; anything else
            // selects layout 0.
            if (backCameraIds >= 4 && Build.VERSION.SDK_INT >= 28) {
                cameraLayout = 1;
            } else {
                cameraLayout = 0;
            }
        }
        // The ids are rebuilt on each call; for each facing the first id whose LENS_FACING equals
        // the mapped value is used, with -99 standing in for a missing value so it never matches a
        // real facing.
        cameraIds.clear();
        boolean found = false;
        for (CameraFacing cameraFacing : cameraFacings) {
            int internalFacing = facingMapper.mapFacing(cameraFacing);
            Logger.debug(TAG, "collectCameraInfo: facing = " + cameraFacing + ", internalFacing = " + internalFacing);
            for (String cameraId : ids) {
                try {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    if (internalFacing == getCharacteristicOrDefault(characteristics, CameraCharacteristics.LENS_FACING, -99)) {
                        // In layout 1, non-front facings use fixed ids. BACK_NORMAL and other
                        // facings take ids[0], while BACK_WIDE and BACK_TELE take the computed
                        // wide and tele ids, or this back camera when there is none.
                        if (cameraFacing != CameraFacing.FRONT && cameraLayout == 1) {
                            switch (cameraFacing) {
                                case BACK_NORMAL:
                                    cameraIds.add(ids[0]);
                                    break;
                                case BACK_WIDE:
                                    // Without a wide lens the matched back camera opens instead.
                                    String wideId = findWideCameraId(ids);
                                    cameraIds.add(wideId != null ? wideId : cameraId);
                                    break;
                                case BACK_TELE:
                                    String teleId = findTeleCameraId(ids);
                                    cameraIds.add(teleId != null ? teleId : cameraId);
                                    break;
                                default:
                                    cameraIds.add(ids[0]);
                                    break;
                            }
                        } else {
                            cameraIds.add(cameraId);
                        }
                        // The sensor orientation is read from the matched camera, even in layout 1
                        // where a different id may have been added.
                        int sensorOffset = getCharacteristicOrDefault(characteristics, CameraCharacteristics.SENSOR_ORIENTATION, 0);
                        Logger.debug(TAG, "collectCameraInfo: facing = " + cameraFacing + ", internalFacing = " + internalFacing + ", sensorOffset = " + sensorOffset);
                        getAngles().setSensorOffset(cameraFacing, sensorOffset);
                        found = true;
                        // The break stops at the first matching id, so each facing adds at most
                        // one id.
                        break;
                    }
                } catch (CameraAccessException ignored) {
                }
            }
        }
        return found;
    }

    private String findWideCameraId(String[] ids) throws CameraAccessException {
        // Chooses the back camera, skipping ids[0], with the largest field of view that can also
        // produce the picture format; the result is cached and stays null when no camera
        // qualifies.
        if (wideCameraId != null) {
            return wideCameraId;
        }
        float maxFovSize = 0F;
        for (int i = 1; i < ids.length; i++) {
            String cameraId = ids[i];
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                float[] availableFocalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                Log.e(TAG, "getWideCameraId: " + Arrays.toString(availableFocalLengths));
                SizeF availableSensorSizes = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                float width = availableSensorSizes.getWidth();
                float height = availableSensorSizes.getHeight();
                // Each angle is 2 * atan(sensor side / (2 * first focal length)); a 6.4 mm side at
                // 2.2 mm gives 2 * atan(1.45) = 1.94 rad, and the two angles are multiplied to
                // compare cameras.
                float horizontalAngle = (float) (Math.atan(width / (availableFocalLengths[0] * 2.0F)) * 2.0);
                float verticalAngle = (float) (Math.atan(height / (availableFocalLengths[0] * 2.0F)) * 2.0);
                float currentFovSize = horizontalAngle * verticalAngle;
                Log.e(TAG, "getWideCameraId: cameraId === " + cameraId + ", horizontalAngle === " + horizontalAngle + ", verticalAngle === " + verticalAngle + ", currentFovSize === " + currentFovSize);

                StreamConfigurationMap streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (streamMap == null) {
                    throw new RuntimeException("StreamConfigurationMap is null. Should not happen.");
                }
                int[] outputFormats = streamMap.getOutputFormats();
                final int outputFormat;
                switch (pictureFormat) {
                    case JPEG:
                        outputFormat = ImageFormat.JPEG;
                        break;
                    case DNG:
                        outputFormat = ImageFormat.RAW_SENSOR;
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown format:" + pictureFormat);
                }
                boolean pictureSupport = false;
                for (int format : outputFormats) {
                    if (format == outputFormat) {
                        pictureSupport = true;
                        break;
                    }
                }

                // A camera wins only with a strictly larger product and support for the format, so
                // on a tie the earlier id stays.
                if (currentFovSize > maxFovSize && pictureSupport) {
                    wideCameraId = cameraId;
                    maxFovSize = currentFovSize;
                }
            }
        }
        Log.e(TAG, "getWideCameraId: " + wideCameraId);
        return wideCameraId;
    }

    private String findTeleCameraId(String[] ids) throws CameraAccessException {
        // Chooses the back camera, ids[0] included, whose last listed focal length is the largest;
        // strict comparison keeps the earlier id on ties, and the result is cached.
        if (teleCameraId != null) {
            return teleCameraId;
        }
        float maxLength = 0F;
        for (int i = 0; i < ids.length; i++) {
            String cameraId = ids[i];
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                float[] availableFocalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                float currentMaxLength = availableFocalLengths[availableFocalLengths.length - 1];
                Log.e(TAG, "getTeleCameraId: cameraId === " + cameraId + ", currentMaxLength === " + currentMaxLength);
                if (currentMaxLength > maxLength) {
                    teleCameraId = cameraId;
                    maxLength = currentMaxLength;
                }
            }
        }
        Log.e(TAG, "getTeleCameraId: " + teleCameraId);
        return teleCameraId;
    }

    @NonNull
    @Override
    public CameraCharacteristics getCharacteristics(@NonNull CaptureListener action) {
        // Returns the active session's characteristics; the action argument is not read, and null
        // comes back when no camera is open.
        CameraSession session = activeCamera();
        if (session != null) {
            return session.getCharacteristics();
        } else {
            return null;
        }
    }

    @NonNull
    @VisibleForTesting
    <T> T getCharacteristic(@NonNull CameraCharacteristics.Key<T> key, @NonNull T fallback) {
        // Reads from the active camera, resetting an out-of-range index to 0; with no camera open,
        // cameras.get(0) throws.
        if (activeCameraIndex >= cameras.size()) {
            activeCameraIndex = 0;
        }
        return getCharacteristicOrDefault(cameras.get(activeCameraIndex).getCharacteristics(), key, fallback);
    }

    @NonNull
    private <T> T getCharacteristicOrDefault(@NonNull CameraCharacteristics source, @NonNull CameraCharacteristics.Key<T> key, @NonNull T fallback) {
        // Gives the fallback when the key is missing or its value is null.
        T value = source.get(key);
        return value != null ? value : fallback;
    }

    //endregion

    @NonNull
    @Override
    public CaptureRequest.Builder getCaptureRequestBuilder(@NonNull CaptureListener listener) {
        // Every listener gets the active camera's builder; null when no camera is open.
        CameraSession session = activeCamera();
        if (session != null) {
            return session.getRequestBuilder();
        } else {
            return null;
        }
    }

    @Override
    public boolean isOutputEnabledAt(int cameraIndex) {
        // Positions are turned into list indexes: with two cameras in back-first order the index
        // is swapped, and any index past the end reports true.
        int index = cameraIndex;
        if (hasTwoCameras() && !preview.isFrontCameraFirst()) {
            index = 1 - cameraIndex;
        }
        if (index >= cameras.size()) {
            return true;
        }
        CameraSession cameraSession = cameras.get(index);
        return cameraSession.isOutputEnabled();
    }

    @Override
    public void addActionListener(@NonNull CaptureListener listener) {
        // A listener is added once; repeated adds are ignored.
        if (!pendingActions.contains(listener)) {
            pendingActions.add(listener);
        }
    }

    @Override
    public void removeActionListener(@NonNull CaptureListener listener) {
        pendingActions.remove(listener);
    }

    @Override
    @Nullable
    public TotalCaptureResult getLastCaptureResult(@NonNull CaptureListener stopAtAction) {
        // The active session's latest completed result is returned; the argument is not read.
        CameraSession session = activeCamera();
        if (session != null) {
            return session.getLastResult();
        } else {
            return null;
        }
    }

    @Override
    public void captureWithBuilder(@NonNull CaptureListener listener, @NonNull CaptureRequest.Builder builder) throws CameraAccessException {
        // Captures are sent only while steadily in PREVIEW; otherwise the call returns without
        // error.
        if (getState() != EngineState.PREVIEW || isChangingState()) {
            return;
        }
        CameraSession session = activeCamera();
        if (session != null) {
            // The session's own callback is used, so pending listeners also see this capture's
            // results.
            session.getCaptureSession().capture(builder.build(), session.getCaptureCallback(), null);
        }
    }

    @EngineThread
    @Override
    public void onActionCompleted(@NonNull CaptureListener action) {
        // Any finished action leads to re-sending the active repeating request, so builder changes
        // made by the action take effect.
        refreshPreviewRequest();
    }

    /**
     * Releases the exposure and white balance locks and restores the default focus mode.
     */
    private class ResetMeteringAction extends CaptureAction {

        @EngineThread
        @Override
        protected void onStart(@NonNull final CaptureController controller) {
            super.onStart(controller);
            // When a device quirk locks focus, the whole reset is skipped; otherwise AF mode is
            // restored and the AE and AWB locks are cleared.
            if (!DeviceQuirks.get(Camera2Engine.this.getHost().getContext()).isFocusLocked()) {
                Camera2Engine.this.applyAutoFocusMode(controller.getCaptureRequestBuilder(this));
                if (controller.getCaptureRequestBuilder(this) != null) {
                    controller.getCaptureRequestBuilder(this).set(CaptureRequest.CONTROL_AE_LOCK, false);
                    controller.getCaptureRequestBuilder(this).set(CaptureRequest.CONTROL_AWB_LOCK, false);
                }
                // Reporting completion re-sends the active repeating request with the unlocked
                // values, and setState then ends this action.
                controller.onActionCompleted(this);
                setState(Integer.MAX_VALUE);
            }
        }
    }

    //region Pictures

    @Override
    @EngineThread
    protected void onTakePictureSnapshot(@NonNull final PictureResult.Stub stub, @NonNull AspectRatio ratio, boolean metering) {
        // With metering, the snapshot is taken in the completion callback of a timeout-wrapped
        // metering task, so it runs after metering ends or the delay runs out.
        if (metering) {
            CaptureListener action = ActionDispatcher.timeout(
                    PICTURE_METERING_DELAY_MS,
                    createMeteringTask(null));
            action.addCallback(new ActionCallback() {

                @Override
                protected void onActionCompleted(@NonNull CaptureListener action) {
                    // takePictureSnapshot runs with snapshot metering switched off, and afterwards
                    // the flag is set to true whatever it was before.
                    setPictureSnapshotMetering(false);
                    takePictureSnapshot(stub);
                    setPictureSnapshotMetering(true);
                }
            });
            action.start(this);
        } else {
            CameraPreview currentPreview = preview;
            // Without metering, snapshots need the GL surface preview; the stub takes the preview
            // surface size.
            if (!(currentPreview instanceof GlSurfacePreview)) {
                throw new RuntimeException("takePictureSnapshot with Camera2 is only supported" +
                        " with Preview.GL_SURFACE");
            }

            stub.size = currentPreview.getSurfaceSize();
            pictureRecorder = new SnapshotCapture(stub, this, (GlSurfacePreview) preview, ratio);
            pictureRecorder.take();
        }
    }

    @Override
    @EngineThread
    protected void onTakePicture(@NonNull final PictureResult.Stub stub, boolean metering) {
        // With metering, the picture is taken in the completion callback of a timeout-wrapped
        // metering task, with picture metering off during that call and set to true afterwards.
        if (metering) {
            LOG.i("onTakePicture:", "doMetering is true. Delaying.");
            CaptureListener action = ActionDispatcher.timeout(
                    PICTURE_METERING_DELAY_MS,
                    createMeteringTask(null));
            action.addCallback(new ActionCallback() {

                @Override
                protected void onActionCompleted(@NonNull CaptureListener action) {
                    setPictureMetering(false);
                    takePicture(stub);
                    setPictureMetering(true);
                }
            });
            action.start(this);
        } else {
            LOG.i("onTakePicture:", "doMetering is false. Performing.");

            // Rotation is the angle from sensor to output, and the size is the capture size seen
            // from the output.
            stub.rotation = getAngles().offset(Reference.SENSOR, Reference.OUTPUT, Axis.RELATIVE_TO_SENSOR);
            stub.size = getCaptureSize(Reference.OUTPUT);
            try {
                CameraSession session = cameras.get(activeCameraIndex);
                if (session != null) {
                    // A still capture builder is made from the active camera's device, filled with
                    // engine settings, and given that session's regions and AF mode;
                    // StillPictureCapture sends it and reads pictureReader.
                    CaptureRequest.Builder builder = session.getCameraDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    applyAllParameters(builder, session.getRequestBuilder());
                    pictureRecorder = new StillPictureCapture(stub, this, builder, pictureReader);
                    pictureRecorder.take();
                }
            } catch (CameraAccessException e) {
                throw toEngineException(e);
            }
        }
    }

    @Override
    public void onPictureResult(@Nullable PictureResult.Stub stub, @Nullable Exception exception) {
        // The recorder type is read before the base handler runs.
        boolean stillCapture = pictureRecorder instanceof StillPictureCapture;
        super.onPictureResult(stub, exception);
        // Metering is reset after a still capture when exposure metering is on, or after a
        // snapshot when focus metering is on; the reset waits for PREVIEW.
        boolean doResetMetering = stillCapture && isExposureMetering()
                || !stillCapture && isFocusMetering();
        if (doResetMetering) {
            getOrchestrator().scheduleStateful("reset metering after picture",
                    EngineState.PREVIEW,
                    new Runnable() {
                        @Override
                        public void run() {
                            resetMetering();
                        }
                    });
        }
    }

    //endregion

    //region Video

    private void doTakeVideo(@NonNull VideoResult.Stub stub) {
        // Only a Full2VideoRecorder can record here, because its input surface is already part of
        // the bound capture sessions.
        if (!(videoRecorder instanceof Full2VideoRecorder)) {
            throw new IllegalStateException("doTakeVideo called, but video recorder is not a" + " Full2VideoRecorder! " + videoRecorder);
        }
        Full2VideoRecorder recorder = (Full2VideoRecorder) videoRecorder;

        // Apply parameters to the session and to the engine, so that we are ready.
        try {
            // Each camera gets a record template builder that targets preview, analysis and the
            // recorder input, and its repeating request is sent before the recorder starts.
            for (CameraSession camera : cameras) {
                recreateRequestBuilder(camera, CameraDevice.TEMPLATE_RECORD);
                addSurfaceTargets(camera, recorder.getInputSurface());
                applyRepeatingRequest(camera, true, 3);
            }

            // Start.
            videoRecorder.start(stub);
        } catch (CameraAccessException e) {
            // The failure is reported as a video result before being rethrown, so whoever waits
            // for the video is told.
            onVideoResult(null, e);
            throw toEngineException(e);
        } catch (CameraException e) {
            onVideoResult(null, e);
            throw e;
        }
    }

    @Override
    public void applyDeviceWorkaround() {
        super.applyDeviceWorkaround();
        // Applies when recording with a Full2VideoRecorder and any camera reports LEGACY hardware:
        // preview builders are restored, then this thread sleeps 600 ms.
        boolean needsLegacyVideoWorkaround = false;
        for (CameraSession session : cameras) {
            if (!needsLegacyVideoWorkaround
                    && videoRecorder instanceof Full2VideoRecorder
                    && getCharacteristicOrDefault(session.getCharacteristics(), CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, -1) == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                needsLegacyVideoWorkaround = true;
            }
        }

        if (needsLegacyVideoWorkaround) {
            LOG.w("Applying the legacy video workaround.", Thread.currentThread());
            restorePreviewRequests();
            LOG.w("Applied the legacy video workaround. Sleeping...");
            try {
                Thread.sleep(600L);
            } catch (InterruptedException ignored) {
            }
            LOG.w("Applied the legacy video workaround. Slept!");
        }
    }

    @Override
    @EngineThread
    protected void onTakeVideo(@NonNull VideoResult.Stub stub) {
        LOG.i("onTakeVideo", "called.");
        // The stub gets the sensor-to-output rotation and the capture size, swapped when those
        // axes differ, for example 1920x1080 becomes 1080x1920.
        stub.rotation = getAngles().offset(Reference.SENSOR, Reference.OUTPUT, Axis.RELATIVE_TO_SENSOR);
        if (getAngles().flip(Reference.SENSOR, Reference.OUTPUT)) {
            stub.size = captureSize.flip();
        } else {
            stub.size = captureSize;
        }
        LOG.w("onTakeVideo", "calling restartBind.");
        // Recording does not start here: the stub is stored and the bind restarted, so onStartBind
        // adds the recorder surface and onStartPreview schedules doTakeVideo.
        pendingVideo = stub;
        restartBind();
    }

    @Override
    @EngineThread
    protected void onTakeVideoSnapshot(@NonNull VideoResult.Stub stub,
                                       @NonNull AspectRatio outputRatio,
                                       int rotation) {
        CameraPreview currentPreview = preview;
        // Video snapshots require a SurfaceViewPreview, which is handed to the GL recorder.
        if (!(currentPreview instanceof SurfaceViewPreview)) {
            throw new IllegalStateException("Video snapshots are only supported with SurfaceViewPreview.");
        }

        SurfaceViewPreview glView = (SurfaceViewPreview) currentPreview;
        CameraSize outputSize = getUncroppedSnapshotSize(Reference.OUTPUT);
        if (outputSize == null) {
            throw new IllegalStateException("outputSize should not be null.");
        }

        // The uncropped output size is cropped to the requested ratio; the stub keeps any size it
        // already had.
        Rect outputCropRect = ViewportCalculator.computeCrop(outputSize, outputRatio);
        if (stub.size == null) {
            stub.size = new CameraSize(outputCropRect.width(), outputCropRect.height());
        }

        stub.rotation = rotation;
        stub.displayRotation = 0;
        // Frame rate is the engine's integer preview rate; videoOrientationMode 2 swaps the stub's
        // width and height.
        stub.videoFrameRate = Math.round(previewFrameRate);
        if (videoOrientationMode == 2) {
            stub.size = stub.size.flip();
        }
        videoRecorder = new GlVideoRecorder(this, glView, getCameraInfo());
        videoRecorder.start(stub);
    }

    @Override
    public void onVideoResult(@Nullable VideoResult.Stub stub, @Nullable Exception exception) {
        super.onVideoResult(stub, exception);
        // After any video result, the preview templates are restored once the engine is at least
        // bound.
        getOrchestrator().scheduleStateful("restore preview template", EngineState.BIND, new Runnable() {
            @Override
            public void run() {
                restorePreviewRequests();
            }
        });
    }

    //endregion

    //region Private APIs

    @NonNull
    private CameraException toEngineException(@NonNull CameraAccessException exc) {
        // Disabled, in-use and max-in-use map to reason 1, disconnected and error map to reason 3,
        // and any other reason keeps 0.
        int reason = 0;
        switch (exc.getReason()) {
            case CameraAccessException.CAMERA_DISABLED:
            case CameraAccessException.CAMERA_IN_USE:
            case CameraAccessException.MAX_CAMERAS_IN_USE:
                reason = 1;
                break;
            case CameraAccessException.CAMERA_DISCONNECTED:
            case CameraAccessException.CAMERA_ERROR:
                reason = 3;
                break;
        }
        return new CameraException(exc, reason);
    }

    /**
     * Replaces the request builder of the session with a new one made from the template.
     *
     * @param session the camera session
     * @param template template to use
     * @return the new builder
     * @throws CameraAccessException from the camera APIs
     */
    @NonNull
    private CaptureRequest.Builder recreateRequestBuilder(CameraSession session, int template) throws CameraAccessException {
        // The old builder is kept so its regions and AF mode carry over; the tag records the
        // template for restorePreviewRequests.
        CaptureRequest.Builder oldBuilder = session.getRequestBuilder();
        session.setRequestBuilder(session.getCameraDevice().createCaptureRequest(template));
        session.getRequestBuilder().setTag(template);
        session.applyAllParameters(oldBuilder);
        return session.getRequestBuilder();
    }

    private void addSurfaceTargets(@NonNull CameraSession cameraSession, @NonNull Surface... extraSurfaces) {
        // Targets the session's preview surface, the shared analysis surface if present and each
        // extra surface; a null extra surface is rejected.
        cameraSession.getRequestBuilder().addTarget(cameraSession.getSurface());
        if (analysisSurface != null) cameraSession.getRequestBuilder().addTarget(analysisSurface);
        for (Surface extraSurface : extraSurfaces) {
            if (extraSurface == null) {
                throw new IllegalArgumentException("Should not add a null surface.");
            }
            cameraSession.getRequestBuilder().addTarget(extraSurface);
        }
    }

    private void removeSurfaceTargets(@NonNull CameraSession cameraSession) {
        // Removes the preview and analysis targets but leaves other targets, such as a recorder
        // surface.
        cameraSession.getRequestBuilder().removeTarget(cameraSession.getSurface());
        if (analysisSurface != null) cameraSession.getRequestBuilder().removeTarget(analysisSurface);
    }

    @EngineThread
    private void applyRepeatingRequest(CameraSession session, boolean checkStarted, int reason) {
        // Sends only when steadily in PREVIEW, or at any time when checkStarted is false; a
        // session without a capture session is skipped.
        if (session != null && (getState() == EngineState.PREVIEW && !isChangingState() || !checkStarted)) {
            try {
                if (session.getCaptureSession() != null) {
                    session.getCaptureSession().setRepeatingRequest(session.getRequestBuilder().build(), session.getCaptureCallback(), null);
                }
            } catch (CameraAccessException e) {
                // An access failure becomes a CameraException with the caller's reason, while
                // invalid session errors are only logged.
                throw new CameraException(e, reason);
            } catch (IllegalStateException | IllegalArgumentException e) {
                LOG.e("applyRepeatingRequestBuilder: session is invalid!",
                        e, "checkStarted:", checkStarted, "currentThread:", Thread.currentThread().getName(),
                        "state:", getState(), "targetState:", getTargetState());
            }
        }
    }

    private static MeteringRectangle createMeteringRectangle(RectF rect, Rect sensorSize, @IntRange(from = 0L, to = 1000L) int weight) {
        // Normalized 0..1 coordinates are scaled by size minus 1 and capped at the last pixel; on
        // a 4000-wide array, left 0.4 gives 0.4 * 3999 = 1599; weight ranges from 0 to 1000.
        int left = (int) (rect.left * (sensorSize.width() - 1));
        int right = (int) (rect.right * (sensorSize.width() - 1));
        int top = (int) (rect.top * (sensorSize.height() - 1));
        int bottom = (int) (rect.bottom * (sensorSize.height() - 1));
        int clampedLeft = Math.min(left, sensorSize.width() - 1);
        int clampedRight = Math.min(right, sensorSize.width() - 1);
        int clampedTop = Math.min(top, sensorSize.height() - 1);
        int clampedBottom = Math.min(bottom, sensorSize.height() - 1);
        return new MeteringRectangle(new Rect(clampedLeft, clampedTop, clampedRight, clampedBottom), weight);
    }

    private class AutoFocusTrigger extends CaptureAction {

        @EngineThread
        @Override
        protected void onStart(@NonNull CaptureController controller) {
            super.onStart(controller);
            // With no last result nothing is changed; otherwise the trigger depends on the current
            // AF state, and the active repeating request is re-sent.
            CaptureResult lastResult = controller.getLastCaptureResult(this);
            if (lastResult != null) {
                final int afState = lastResult.get(CaptureResult.CONTROL_AF_STATE);
                switch (afState) {
                    // INACTIVE or PASSIVE_UNFOCUSED starts a scan and switches AF mode to
                    // continuous video.
                    case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED: {
                        controller.getCaptureRequestBuilder(this).set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                        controller.getCaptureRequestBuilder(this).set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        break;
                    }
                    // A focused, scanning or locked state gets a CANCEL trigger instead.
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                    case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                    case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                    case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED: {
                        controller.getCaptureRequestBuilder(this).set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                        break;
                    }
                }

                refreshPreviewRequest();
            }
        }
    }

    private class UnlockAutofocusAction extends CaptureAction {

        @EngineThread
        @Override
        protected void onStart(@NonNull CaptureController controller) {
            super.onStart(controller);
            // With a builder available, output is enabled on every session, and the active builder
            // gets AE unlocked and the AF trigger set to CANCEL.
            CaptureRequest.Builder builder = controller.getCaptureRequestBuilder(this);
            if (builder != null) {
                for (CameraSession session : cameras) {
                    session.setOutputEnabled(true);
                }
                builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            }
        }
    }

    private class UnlockExposureAction extends CaptureAction {

        @EngineThread
        @Override
        protected void onStart(@NonNull CaptureController controller) {
            super.onStart(controller);
            // Re-enables output on the active session and clears the AE lock on the active
            // builder.
            CaptureRequest.Builder builder = controller.getCaptureRequestBuilder(this);
            if (builder != null) {
                CameraSession session = activeCamera();
                if (session != null) {
                    session.setOutputEnabled(true);
                }

                builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            }
        }
    }

    private class CancelAutoFocusTrigger extends CaptureAction {
        @EngineThread
        @Override
        protected void onStart(@NonNull CaptureController controller) {
            super.onStart(controller);
            // Only the trigger key changes; the request is not sent from this step.
            CaptureRequest.Builder builder = controller.getCaptureRequestBuilder(this);
            if (builder != null) {
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            }
        }
    }

    private float[] enforceMinTonemapCurvePoints(float[] points) {
        // Pads a flattened (input, output) curve by inserting midpoints into the widest input gap
        // until it has the minimum pair count; input that already has enough pairs, or fewer than
        // two, is returned unchanged.
        LOG.i("enforceMinTonemapCurvePoints: " + Arrays.toString(points));
        LOG.i("length: " + points.length / 2);
        // The minimum is 32 pairs when the manufacturer flag is set and 64 otherwise;
        // JT_VIDEO_VALUES with 17 pairs grows to 64.
        final int min_points_c = isSamsung ? MAX_TONEMAP_POINTS / 2 : MAX_TONEMAP_POINTS;
        LOG.i("min_points_c: " + min_points_c);

        if (points.length >= min_points_c * 2) {
            LOG.i("already enough points");
            return points;
        }

        // copy to mutable list
        List<Pair<Float, Float>> listOfPairs = new ArrayList<>();
        for (int i = 0; i < points.length / 2; i++)
            listOfPairs.add(new Pair<>(points[i * 2], points[i * 2 + 1]));

        if (listOfPairs.size() < 2) {
            LOG.e("less than 2 points?!");
            return points;
        }

        while (listOfPairs.size() < min_points_c) {
            // find the biggest gap between two neighbours
            float biggest_gap_dist = 0.0f;
            int biggest_gap_left_idx = 0;
            // Strict comparison keeps the leftmost of equal gaps, so the order of insertions is
            // fixed.
            for (int i = 0; i < listOfPairs.size() - 1; i++) {
                Pair<Float, Float> a = listOfPairs.get(i);
                Pair<Float, Float> b = listOfPairs.get(i + 1);
                float dist = b.first - a.first;
                if (dist > biggest_gap_dist) {
                    biggest_gap_dist = dist;
                    biggest_gap_left_idx = i;
                }
            }

            // calculate middle point of that gap and insert it
            Pair<Float, Float> a = listOfPairs.get(biggest_gap_left_idx);
            Pair<Float, Float> b = listOfPairs.get(biggest_gap_left_idx + 1);
            // Both coordinates are averaged; (0,0) and (0.5,0.8) give (0.25,0.4), which keeps the
            // curve piecewise linear.
            Pair<Float, Float> middle_p = new Pair<>((a.first + b.first) * 0.5f, (a.second + b.second) * 0.5f);
            listOfPairs.add(biggest_gap_left_idx + 1, middle_p);
        }

        // back to plain floats
        float[] result = new float[listOfPairs.size() * 2];
        for (int i = 0; i < listOfPairs.size(); i++) {
            Pair<Float, Float> p = listOfPairs.get(i);
            result[i * 2] = p.first;
            result[i * 2 + 1] = p.second;
        }
        return result;
    }

    @Override
    public void onPreviewSurfaceChanged() {
    }

    @Override
    public boolean isCamera1Engine() {
        // Reports this engine as the Camera2 one.
        return false;
    }

    //endregion

    /**
     * State and request builder of a single opened camera.
     */
    public class CameraSession {
        /**
         * Curve parameters read by logCurve and gammaCurve; they start at 0, and
         * applyTonemapProfile treats 0 as missing for the LOG and GAMMA profiles.
         */
        private float logCurveStrength;
        private float gammaExponent;
        /**
         * The builder's TONEMAP_MODE, saved the first time a profile is applied and restored when
         * the profile is OFF; null means nothing has been saved yet.
         */
        private Integer defaultTonemapMode;
        private String cameraId;
        private CameraDevice cameraDevice;
        private CameraCharacteristics characteristics;
        private CameraCaptureSession captureSession;
        private CaptureRequest.Builder requestBuilder;
        private TotalCaptureResult lastResult;
        private PictureReader pictureReader;
        private Flash flashMode;
        private Location location;
        private WhiteBalance whiteBalance;
        private Hdr hdrMode;
        private float zoomValue;
        private float exposureCompensation;
        /**
         * Frame rate last applied by setPreviewFrameRate and written again each time
         * applyAllParameters fills a new builder; 0 selects a range containing 30.
         */
        private int frameRate;
        private CameraController.FaceDetectionListener faceDetectionListener;
        private int sensorOrientation;
        /**
         * Crop rectangle that face bounds are mapped against; refreshed after each zoom and filled
         * on first use when face detection is turned on.
         */
        private Rect cropRegion;
        private Surface surface = null;
        /**
         * Position of this camera in the bind loop, used to look up its rect on the preview.
         */
        private int displayIndex = 0;
        private boolean outputEnabled = true;
        private boolean videoStabilizationEnabled = false;
        /**
         * Face detect mode chosen by selectFaceDetectMode; 0 means detection is not offered.
         */
        private int faceDetectMode = 0;
        private boolean faceDetectEnabled = false;
        /**
         * Scene mode restored by applySceneMode when face detection is turned off.
         */
        private int sceneMode = 0;
        /**
         * Face count last sent to the listener; -1 means nothing has been sent, so an empty first
         * result is still delivered.
         */
        private int reportedFaceCount = -1;
        private TonemapProfile tonemapProfile = TonemapProfile.TONEMAPPROFILE_REC709;

        /**
         * Shared by repeating and single captures of this camera: it stores the last result,
         * forwards each event to every pending listener with the engine as controller, then runs
         * face processing.
         */
        private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                lastResult = result;
                for (CaptureListener action : pendingActions) {
                    action.onCaptureCompleted(Camera2Engine.this, request, result);
                }
                processFaces(result);
            }

            @Override
            public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
                for (CaptureListener action : pendingActions) {
                    action.onCaptureProgressed(Camera2Engine.this, request, partialResult);
                }
            }

            @Override
            public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
                for (CaptureListener action : pendingActions) {
                    action.onCaptureStarted(Camera2Engine.this, request);
                }
            }
        };

        /**
         * Same preference order as the engine's applyAutoFocusMode, but reading this camera's
         * characteristics and writing its own builder.
         */
        private void applyDefaultFocus() {
            int[] modes = getCharacteristicOrDefault(characteristics, CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[0]);
            List<Integer> afModes = new ArrayList<>();
            for (int mode : modes) {
                afModes.add(mode);
            }
            if (getCaptureMode() == CaptureMode.VIDEO && afModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                if (!DeviceQuirks.get(getHost().getContext()).isFocusLocked()) {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                }
                return;
            }
            if (afModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                return;
            }
            if (afModes.contains(CaptureRequest.CONTROL_AF_MODE_AUTO)) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                return;
            }
            if (afModes.contains(CaptureRequest.CONTROL_AF_MODE_OFF)) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0F);
            }
        }

        private Rect getCropRegion() {
            // Uses the builder's crop region when set; otherwise the active array is moved to the
            // origin, so (8,8,4008,3008) becomes (0,0,4000,3000).
            CaptureRequest.Builder builder = requestBuilder;
            if (builder != null) {
                Rect zoomRect = builder.get(CaptureRequest.SCALER_CROP_REGION);
                if (zoomRect != null) {
                    return zoomRect;
                }
            }
            Rect zoomRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            zoomRect.right -= zoomRect.left;
            zoomRect.left = 0;
            zoomRect.bottom -= zoomRect.top;
            zoomRect.top = 0;
            return zoomRect;
        }

        public CameraCharacteristics getCharacteristics() {
            return characteristics;
        }

        public String getCameraId() {
            return cameraId;
        }

        public PictureReader getPictureReader() {
            return pictureReader;
        }

        public int getSensorOrientation() {
            return sensorOrientation;
        }

        public float getExposureCompensation() {
            return exposureCompensation;
        }

        public TotalCaptureResult getLastResult() {
            return lastResult;
        }

        public RectF getPreviewRect() {
            // The rect comes from the preview at this session's display index, so it is only
            // meaningful after onStartBind set that index.
            return preview.getDisplayRect(displayIndex);
        }

        public Surface getSurface() {
            return surface;
        }

        public CaptureRequest.Builder getRequestBuilder() {
            return requestBuilder;
        }

        public CameraCaptureSession.CaptureCallback getCaptureCallback() {
            return captureCallback;
        }

        public CameraCaptureSession getCaptureSession() {
            return captureSession;
        }

        public int getFaceDetectMode() {
            return faceDetectMode;
        }

        public int getDisplayIndex() {
            return displayIndex;
        }

        public TonemapProfile getTonemapProfile() {
            return tonemapProfile;
        }

        public float getZoom() {
            return zoomValue;
        }

        public boolean isOutputEnabled() {
            return outputEnabled;
        }

        public boolean supportsVideoStabilization() {
            // Stabilization support is taken from this camera's PictureReader.
            return pictureReader.supportsVideoStabilization();
        }

        public boolean isContinuousAutoFocus() {
            // True only for the two continuous AF modes; no builder or no mode gives false.
            CaptureRequest.Builder builder = requestBuilder;
            if (builder == null) {
                return false;
            }
            final Integer mode = builder.get(CaptureRequest.CONTROL_AF_MODE);
            return mode != null &&
                    (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE ||
                            mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        }

        private boolean applyExposureCompensation(float exposureValue) {
            // Needs both support and characteristics; EV is divided by the step and rounded, so
            // 0.5 EV with a 1/6 step gives 3.
            if (pictureReader.supportsExposureCorrection()) {
                if (characteristics != null) {
                    Rational step = getCharacteristicOrDefault(characteristics, CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 1));
                    int value = Math.round(exposureValue / step.floatValue());
                    requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
                    return true;
                }
            }
            return false;
        }

        private float gammaCurve(float v) {
            // Raises v to 1 / gammaExponent; with exponent 2.2, v 0.5 gives about 0.730.
            return (float) Math.pow(v, 1.0F / gammaExponent);
        }

        private float logCurve(float v) {
            // Normalized log curve mapping 0 to 0 and 1 to 1; with strength 10, v 0.5 gives ln 6 /
            // ln 11 ≈ 0.747.
            return (float) (Math.log1p(v * logCurveStrength) / Math.log1p(logCurveStrength));
        }

        public void setPreviewFrameRate(float previewFrameRate) {
            // The fraction is dropped, and the rate is stored and sent only when it could be
            // applied.
            final int fps = (int) previewFrameRate;
            if (applyPreviewFrameRate(fps)) {
                frameRate = fps;
                applyRepeatingRequest(true, 3);
            }
        }

        public void setZoomValue(float zoom) {
            this.zoomValue = zoom;
        }

        public CameraDevice getCameraDevice() {
            return cameraDevice;
        }

        public void setRequestBuilder(CaptureRequest.Builder requestBuilder) {
            this.requestBuilder = requestBuilder;
        }

        public void setOutputEnabled(boolean outputEnabled) {
            this.outputEnabled = outputEnabled;
        }

        public boolean setFaceDetectionEnabled(boolean enable) {
            // With a builder and a supported mode, asking for the current state returns true
            // without change; a successful change is sent before the new state is recorded.
            CaptureRequest.Builder builder = requestBuilder;
            if (builder != null) {
                int mode = faceDetectMode;
                if (mode != 0) {
                    if (faceDetectEnabled == enable) {
                        return true;
                    }
                    if (applyFaceDetection(builder, mode, enable)) {
                        applyRepeatingRequest(true, 3);
                        faceDetectEnabled = enable;
                        return true;
                    }
                }
            }
            return false;
        }

        public void setCameraId(String cameraId) {
            this.cameraId = cameraId;
        }

        public void setExposureCompensation(float exposureCompensation) {
            this.exposureCompensation = exposureCompensation;
        }

        private boolean applyFlashMode(@NonNull Flash flashValue) {
            // Uses the argument, unlike the engine-level version; the first mapped pair whose AE
            // mode the camera lists wins.
            if (pictureReader.supportsFlash(flashValue)) {
                final int[] availableAeModes = getCharacteristicOrDefault(characteristics, CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[0]);
                final List<Integer> availableAeModesList = new ArrayList<>();
                for (int aeMode : availableAeModes) {
                    availableAeModesList.add(aeMode);
                }

                List<Pair<Integer, Integer>> mapped = facingMapper.mapFlash(flashValue);
                for (Pair<Integer, Integer> entry : mapped) {
                    if (availableAeModesList.contains(entry.first)) {
                        LOG.i("applyFlash: setting CONTROL_AE_MODE to", entry.first);
                        LOG.i("applyFlash: setting FLASH_MODE to", entry.second);
                        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, entry.first);
                        requestBuilder.set(CaptureRequest.FLASH_MODE, entry.second);
                        return true;
                    }
                }
            }
            return false;
        }

        public void setCameraDevice(CameraDevice cameraDevice) {
            this.cameraDevice = cameraDevice;
        }

        public void setCharacteristics(CameraCharacteristics characteristics) {
            // Setting null clears only the reference; the face detect mode and sensor orientation
            // keep their last values.
            this.characteristics = characteristics;
            if (characteristics != null) {
                faceDetectMode = selectFaceDetectMode(characteristics);
                sensorOrientation = this.characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            }
        }

        public void setCaptureSession(CameraCaptureSession captureSession) {
            // The old session's captures are aborted and the session closed before replacement;
            // errors from the abort are printed and ignored.
            CameraCaptureSession oldSession = this.captureSession;
            if (oldSession != null) {
                try {
                    oldSession.abortCaptures();
                } catch (CameraAccessException | RuntimeException e) {
                    e.printStackTrace();
                }
                this.captureSession.close();
            }
            this.captureSession = captureSession;
        }

        public void setLastResult(TotalCaptureResult lastResult) {
            this.lastResult = lastResult;
        }

        public void setPictureReader(PictureReader pictureReader) {
            this.pictureReader = pictureReader;
        }

        // Applies the stored location; the argument is not read.
        private boolean applyLocationValue(@Nullable Location ignored) {
            Location current = location;
            if (current != null) {
                requestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, current);
            }
            return true;
        }

        public void setSurface(Surface surface) {
            this.surface = surface;
        }

        public void setDisplayIndex(int displayIndex) {
            this.displayIndex = displayIndex;
        }

        public void applyAllParameters(@Nullable CaptureRequest.Builder sourceBuilder) {
            // Fills a new builder with fixed defaults (flash off, auto white balance, HDR off,
            // zoom 0, EV 0) plus this session's stored location, frame rate and stabilization,
            // then copies regions and AF mode from the source.
            LOG.i("applyAllParameters:", "called for tag", requestBuilder.build().getTag());
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            applyDefaultFocus();
            applyFlashMode(Flash.OFF);
            applyLocationValue(null);
            applyWhiteBalance(WhiteBalance.AUTO);
            applyHdrMode(Hdr.OFF);
            applyZoom(0.0F);
            applyExposureCompensation(0.0F);
            applyPreviewFrameRate(frameRate);
            // This writes the mode only when the camera supports stabilization.
            setVideoStabilization(videoStabilizationEnabled);
            if (sourceBuilder != null) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, sourceBuilder.get(CaptureRequest.CONTROL_AF_REGIONS));
                requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, sourceBuilder.get(CaptureRequest.CONTROL_AE_REGIONS));
                requestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, sourceBuilder.get(CaptureRequest.CONTROL_AWB_REGIONS));
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, sourceBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            }
        }

        public void setWhiteBalance(@NonNull WhiteBalance whiteBalance) {
            // The value is stored and re-sent only when the camera supports it.
            if (applyWhiteBalance(whiteBalance)) {
                this.whiteBalance = whiteBalance;
                applyRepeatingRequest(true, 3);
            }
        }

        private boolean applyHdrMode(@NonNull Hdr hdr) {
            // Supported HDR values are written as the scene mode; unsupported ones leave the
            // builder unchanged.
            if (pictureReader.supportsHdr(hdr)) {
                int modeValue = facingMapper.mapHdr(hdr);
                requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, modeValue);
                return true;
            }
            return false;
        }

        private boolean applyPreviewFrameRate(int fps) {
            // A rate of 0 picks the first listed range containing 30, and false when none does;
            // any other rate is fixed, for example 60 gives [60, 60].
            Range<Integer>[] fpsRanges = getCharacteristicOrDefault(characteristics, CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[0]);
            for (Range<Integer> range : fpsRanges) {
                LOG.i("applyPreviewFrameRate: fpsRange = " + range);
            }
            if (fps == 0.0F) {
                for (Range<Integer> range : fpsRanges) {
                    if (range.contains(30)) {
                        requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
                        return true;
                    }
                }
                return false;
            }
            Range<Integer> fpsRange = new Range<>(fps, fps);
            LOG.i("applyPreviewFrameRate: mPreviewFrameRate fpsRange = " + fpsRange);
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
            return true;
        }

        private int selectFaceDetectMode(CameraCharacteristics characteristics) {
            // The last SIMPLE or FULL entry in the list wins, so [OFF, SIMPLE, FULL] gives FULL; a
            // max face count of zero or no FACE_PRIORITY scene mode gives 0.
            int[] modes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
            int faceMode = 0;
            for (int mode : modes) {
                if (mode == CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE || mode == CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_FULL) {
                    LOG.i("supports face detection mode is ", mode);
                    faceMode = mode;
                }
            }
            if (faceMode != 0 && characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT) <= 0) {
                LOG.i("can't support face detection, as zero max face count");
                faceMode = 0;
            }
            if (faceMode != 0) {
                int[] sceneModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
                boolean hasFacePriority = false;
                for (int sceneModeValue : sceneModes) {
                    if (sceneModeValue == CameraCharacteristics.CONTROL_SCENE_MODE_FACE_PRIORITY) {
                        hasFacePriority = true;
                        break;
                    }
                }
                LOG.i("has_face_priority: ", hasFacePriority);
                if (!hasFacePriority) {
                    LOG.i("can't support face detection, as no CONTROL_SCENE_MODE_FACE_PRIORITY");
                    return 0;
                }
            }
            return faceMode;
        }

        @EngineThread
        private void applyRepeatingRequest(boolean checkStarted, int reason) {
            // Same sending rule as the engine-level version, applied to this session's capture
            // session and builder.
            if (getState() == EngineState.PREVIEW && !isChangingState() || !checkStarted) {
                try {
                    if (captureSession != null) {
                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
                    }
                } catch (CameraAccessException e) {
                    throw new CameraException(e, reason);
                } catch (IllegalStateException | IllegalArgumentException e) {
                    LOG.e("applyRepeatingRequestBuilder: session is invalid!", e, "checkStarted:",
                            checkStarted, "currentThread:", Thread.currentThread().getName(), "state:",
                            getState(), "targetState:", getTargetState());
                }
            }
        }

        private void applyTonemapProfile(TonemapProfile profile) {
            // The profile is stored even when it cannot be applied; OFF, or LOG or GAMMA with a
            // parameter of 0, restores the saved default mode instead.
            this.tonemapProfile = profile;
            boolean enabled = profile != TonemapProfile.TONEMAPPROFILE_OFF;
            boolean missingCurveParameter = tonemapProfile == TonemapProfile.TONEMAPPROFILE_LOG && logCurveStrength == 0.0F
                    || tonemapProfile == TonemapProfile.TONEMAPPROFILE_GAMMA && gammaExponent == 0.0F;
            if (enabled && !missingCurveParameter) {
                if (defaultTonemapMode == null) {
                    defaultTonemapMode = requestBuilder.get(CaptureRequest.TONEMAP_MODE);
                    LOG.i("default_tonemap_mode: " + defaultTonemapMode);
                }
                // On API 23 and later, REC709 and SRGB use preset curves; otherwise, and for other
                // profiles, an explicit contrast curve is built.
                if (tonemapProfile == TonemapProfile.TONEMAPPROFILE_REC709 && Build.VERSION.SDK_INT >= 23) {
                    LOG.e("set TONEMAP_PRESET_CURVE_REC709");
                    requestBuilder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_PRESET_CURVE);
                    requestBuilder.set(CaptureRequest.TONEMAP_PRESET_CURVE, CaptureRequest.TONEMAP_PRESET_CURVE_REC709);
                } else if (tonemapProfile == TonemapProfile.TONEMAPPROFILE_SRGB && Build.VERSION.SDK_INT >= 23) {
                    LOG.e("set TONEMAP_PRESET_CURVE_SRGB");
                    requestBuilder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_PRESET_CURVE);
                    requestBuilder.set(CaptureRequest.TONEMAP_PRESET_CURVE, CaptureRequest.TONEMAP_PRESET_CURVE_SRGB);
                } else {
                    LOG.i("handle via TONEMAP_MODE_CONTRAST_CURVE / TONEMAP_CURVE");
                    float[] values = null;
                    int nValues = 32;
                    switch (tonemapProfile) {
                        case TONEMAPPROFILE_REC709: {
                            float[] inputs = {0.0F, 0.0667F, 0.1333F, 0.2F, 0.2667F, 0.3333F, 0.4F, 0.4667F, 0.5333F,
                                    0.6F, 0.6667F, 0.7333F, 0.8F, 0.8667F, 0.9333F, 1.0F};
                            values = new float[32];
                            int index = 0;
                            for (int i = 0; i < 16; i++) {
                                float in = inputs[i];
                                // Sixteen REC709 points: below 0.018 the output is 4.5 * in, else
                                // 1.099 * in^0.45 - 0.099; 0.2 gives about 0.434.
                                float out = in < 0.018F ? 4.5F * in : (float) (Math.pow(in, 0.45) * 1.099 - 0.099);
                                values[index++] = in;
                                values[index++] = out;
                            }
                            break;
                        }
                        case TONEMAPPROFILE_SRGB:
                            values = new float[]{0.0F, 0.0F, 0.0667F, 0.2864F, 0.1333F, 0.4007F, 0.2F, 0.4845F, 0.2667F,
                                    0.5532F, 0.3333F, 0.6125F, 0.4F, 0.6652F, 0.4667F, 0.713F, 0.5333F, 0.7569F, 0.6F,
                                    0.7977F, 0.6667F, 0.836F, 0.7333F, 0.8721F, 0.8F, 0.9063F, 0.8667F, 0.9389F,
                                    0.9333F, 0.9701F, 1.0F, 1.0F};
                            break;
                        case TONEMAPPROFILE_LOG:
                        case TONEMAPPROFILE_GAMMA: {
                            // LOG and GAMMA curves use 64 evenly spaced points, or 32 with the
                            // manufacturer flag; point i has input i / (n - 1).
                            if (!isSamsung) {
                                nValues = 64;
                            }
                            LOG.i("n_values: " + nValues);
                            values = new float[nValues * 2];
                            for (int i = 0; i < nValues; i++) {
                                float in = i / (nValues - 1.0F);
                                float out = tonemapProfile == TonemapProfile.TONEMAPPROFILE_LOG ? logCurve(in) : gammaCurve(in);
                                values[i * 2] = in;
                                values[i * 2 + 1] = out;
                            }
                            break;
                        }
                        case TONEMAPPROFILE_JTVIDEO: {
                            values = jtVideoCurve;
                            LOG.i("setting JTVideo profile");
                            break;
                        }
                        case TONEMAPPROFILE_JTLOG: {
                            values = jtLogCurve;
                            LOG.i("setting JTLog profile");
                            break;
                        }
                        case TONEMAPPROFILE_JTLOG2: {
                            values = jtLog2Curve;
                            LOG.i("setting JTLog2 profile");
                            break;
                        }
                        default:
                            break;
                    }
                    LOG.i("values: " + Arrays.toString(values));
                    if (values != null) {
                        requestBuilder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_CONTRAST_CURVE);
                        // The same curve is used for the red, green and blue channels.
                        TonemapCurve curve = new TonemapCurve(values, values, values);
                        requestBuilder.set(CaptureRequest.TONEMAP_CURVE, curve);
                    } else {
                        LOG.e("unknown log type: " + tonemapProfile);
                    }
                }
            } else {
                Integer mode = defaultTonemapMode;
                if (mode != null) {
                    requestBuilder.set(CaptureRequest.TONEMAP_MODE, mode);
                }
            }
        }

        public void setFlashMode(@NonNull Flash flashValue) {
            // In PREVIEW a single capture with the flash off goes out first, then the new mode is
            // stored and re-sent even if unsupported; outside PREVIEW it is stored and sent only
            // when supported.
            boolean applied = applyFlashMode(flashValue);
            if (getState() == EngineState.PREVIEW) {
                // Send one request with the flash off before applying the new mode.
                applyFlashMode(Flash.OFF);
                try {
                    if (captureSession != null) {
                        captureSession.capture(requestBuilder.build(), null, null);
                    }
                } catch (CameraAccessException e) {
                    throw toEngineException(e);
                } catch (IllegalStateException | IllegalArgumentException ignored) {
                }
                applyFlashMode(flashValue);
                flashMode = flashValue;
                applyRepeatingRequest(true, 3);
            } else if (applied) {
                flashMode = flashValue;
                applyRepeatingRequest(true, 3);
            }
        }

        public void setLocation(@Nullable Location location) {
            // The stored location is always written back and the request re-sent, even when it is
            // null.
            Location oldLocation = this.location;
            this.location = location;
            if (applyLocationValue(oldLocation)) {
                applyRepeatingRequest(true, 3);
            }
        }

        public void setVideoStabilization(boolean enable) {
            // The stored flag and the builder key change only when the camera supports
            // stabilization.
            if (supportsVideoStabilization()) {
                videoStabilizationEnabled = enable;
                requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, enable ? 1 : 0);
            }
        }

        protected boolean applyWhiteBalance(@NonNull WhiteBalance whiteBalance) {
            if (pictureReader.supportsWhiteBalance(whiteBalance)) {
                int whiteBalanceCamera2 = facingMapper.mapWhiteBalance(whiteBalance);
                requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, whiteBalanceCamera2);
                return true;
            }
            return false;
        }

        public void setHdrMode(@NonNull Hdr hdr) {
            // The HDR value is stored and re-sent only when the camera supports it.
            if (applyHdrMode(hdr)) {
                hdrMode = hdr;
                applyRepeatingRequest(true, 3);
            }
        }

        public void setZoom(float zoom, @Nullable PointF[] points, boolean notify) {
            // An equal value returns early, so no request is re-sent and the host is not notified.
            if (zoom == zoomValue) {
                return;
            }
            if (applyZoom(zoom)) {
                zoomValue = zoom;
                applyRepeatingRequest(true, 3);
                // The crop region is read back after the change so that face bounds map against
                // the zoomed area.
                cropRegion = getCropRegion();
                if (notify) {
                    getHost().dispatchOnZoomChanged(zoom, points);
                }
            }
        }

        protected boolean applyZoom(float value) {
            // Same 0..1 to 1..max mapping as the engine-level applyZoom, using this camera's
            // maximum digital zoom.
            if (pictureReader.supportsZoom()) {
                float maxZoom = getCharacteristicOrDefault(characteristics, CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1.0F);
                Rect zoomRect = computeCropRegion(value * (maxZoom - 1.0F) + 1.0F, maxZoom);
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
                return true;
            }
            return false;
        }

        @NonNull
        private Rect computeCropRegion(float sensorZoom, float maxZoom) {
            // Same margin math as the engine-level computeCropRegion, using this camera's active
            // array size.
            Rect sensorSize = getCharacteristicOrDefault(characteristics, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect());
            int cropW = (int) (sensorSize.width() / maxZoom);
            int cropH = (int) (sensorSize.height() / maxZoom);
            int dX = (sensorSize.width() - cropW);
            int dY = (sensorSize.height() - cropH);
            int space = (int) (dX * (sensorZoom - 1) / (maxZoom - 1) / 2);
            int spaceY = (int) (dY * (sensorZoom - 1) / (maxZoom - 1) / 2);
            return new Rect(space, spaceY, sensorSize.width() - space, sensorSize.height() - spaceY);
        }

        public void setExposureCorrection(final float exposureCorrection, @NonNull final float[] bounds, @Nullable final PointF[] points, final boolean notify) {
            // Autofocus is cancelled at once; the new EV is applied, re-sent and announced later,
            // once the engine reaches ENGINE.
            cancelAutoFocus();
            exposureTask = getOrchestrator().scheduleStateful("exposure correction (" + exposureCorrection + ")",
                    EngineState.ENGINE,
                    new Runnable() {
                        @Override
                        public void run() {
                            if (applyExposureCompensation(exposureCorrection)) {
                                exposureCompensation = exposureCorrection;
                                applyRepeatingRequest(true, 3);
                                if (notify) {
                                    getHost().dispatchOnExposureCorrectionChanged(exposureCorrection, bounds, points);
                                }
                            }
                        }
                    });
        }

        public void startAutoFocus(@Nullable final AutoFocusCallback callback, @NonNull final FocusPoint point, @NonNull final PointF where) {
            // No focus runs before characteristics are set or while face detection is on.
            if (characteristics == null || faceDetectEnabled) {
                return;
            }
            cancelAutoFocus();
            getOrchestrator().scheduleStateful("autofocus (" + callback + ")",
                    EngineState.PREVIEW,
                    new Runnable() {
                        @Override
                        public void run() {
                            if (!pictureReader.supportsAutoFocus()) return;
                            // The host hears focus start only when autofocus is supported; the
                            // mapping below runs on the engine once PREVIEW is reached.
                            getHost().dispatchOnFocusStart(callback, where);

                            // Map the touch point to the normalized sensor coordinates.
                            int surfaceHeight = preview.getView().getHeight();
                            // The cast below requires the host context to be an Activity, because
                            // display rotation is read from its window manager.
                            int surfaceWidth = preview.getView().getWidth();
                            RectF previewRect = getPreviewRect();
                            int offset = getAngles().offset(Reference.BASE, Reference.VIEW, Axis.ABSOLUTE);
                            float x;
                            float y;
                            // In PIP mode with a rect shorter than the view, coordinates are
                            // relative to this camera's rect; rect left 100, width 400, touch x
                            // 300 gives 0.5.
                            if (preview.getPreviewMode() == CameraPreview.PreviewMode.PIP_MODE && previewRect.height() != surfaceHeight) {
                                x = (where.x - previewRect.left) / previewRect.width();
                                y = (where.y - previewRect.top) / previewRect.height();
                            } else if (offset != 90 && offset != 270) {
                                x = where.x / surfaceWidth;
                                y = (where.y - previewRect.top + (surfaceHeight - previewRect.height()) / 2.0F) / surfaceHeight;
                            } else {
                                x = (where.x - previewRect.left + (surfaceWidth - previewRect.width()) / 2.0F) / surfaceWidth;
                                y = where.y / surfaceHeight;
                            }
                            float temp;
                            // For a non-front camera, rotation 0 swaps axes so (0.2,0.7) becomes
                            // (0.7,0.8), rotation 270 mirrors both, and other rotations keep the
                            // point; front cameras flip by offset instead.
                            if (characteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_FRONT) {
                                int rotation = ((Activity) getHost().getContext()).getWindowManager().getDefaultDisplay().getRotation();
                                if (rotation != Surface.ROTATION_0) {
                                    if (rotation == Surface.ROTATION_270) {
                                        x = 1.0F - x;
                                        y = 1.0F - y;
                                    }
                                } else {
                                    temp = y;
                                    y = 1.0F - x;
                                    x = temp;
                                }
                            } else if (offset == 90) {
                                y = 1.0F - y;
                            } else if (offset == 270) {
                                x = 1.0F - x;
                            } else {
                                y = 1.0F - y;
                                temp = y;
                                y = 1.0F - x;
                                x = temp;
                            }

                            meteringRegions = new MeteringRectangle[1];
                            Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                            // The area is 400 sensor pixels each side of the center; a 4000-wide
                            // array gives 0.1, and the center is clamped to 0.1..0.9 so the
                            // 800-pixel square stays on the sensor.
                            float areaWidth = 400.0F / sensorSize.width();
                            float areaHeight = 400.0F / sensorSize.height();
                            Range<Float> xBounds = new Range<>(areaWidth, 1.0F - areaWidth);
                            Range<Float> yBounds = new Range<>(areaHeight, 1.0F - areaHeight);

                            float focusX = xBounds.clamp(x);
                            float focusY = yBounds.clamp(y);
                            RectF meteringRect = new RectF(focusX - areaWidth, focusY - areaHeight, focusX + areaWidth, focusY + areaHeight);
                            meteringRegions[0] = createMeteringRectangle(meteringRect, sensorSize, 1000);

                            // The new task replaces and aborts any earlier one and is limited to
                            // AF_TIMEOUT_MS.
                            final MeteringTask task = createMeteringTask(point);
                            CaptureListener action = ActionDispatcher.timeout(
                                    AF_TIMEOUT_MS,
                                    task);
                            action.start(Camera2Engine.this);
                            action.addCallback(new ActionCallback() {
                                @Override
                                protected void onActionCompleted(@NonNull CaptureListener completed) {
                                    // The callback is called even when the task was aborted.
                                    getHost().dispatchOnFocusEnd(callback, task.isSuccessful(), where);

                                    // Restart metering.
                                    getOrchestrator().remove("reset metering");
                                    if (shouldResetAutoFocus()) {
                                        getOrchestrator().scheduleStatefulDelayed("reset metering",
                                                EngineState.PREVIEW,
                                                getAutoFocusResetDelay(),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        resetMetering();
                                                    }
                                                });
                                    }
                                }
                            });
                        }
                    });
        }

        public void cancelAutoFocus() {
            LOG.i("cancelAutoFocus");
            // Without a device, characteristics and capture session nothing is sent; this is also
            // the early return during a bind.
            if (cameraDevice == null || characteristics == null || captureSession == null) {
                LOG.i("no camera or capture session");
                return;
            }

            // CANCEL goes out as a single capture, then the trigger is set back to IDLE and the
            // repeating request re-sent; capture failures are only logged.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            try {
                LOG.e("applyBuilder: kye=" + CaptureRequest.CONTROL_AF_TRIGGER + ", value=2");
                // The one-off CANCEL capture goes out before the trigger returns to IDLE.
                if (captureSession != null) {
                    captureSession.capture(requestBuilder.build(), captureCallback, null);
                }
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                LOG.e("failed to cancel autofocus [capture]");
                LOG.e("message: " + e.getMessage());
                e.printStackTrace();
            }
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            LOG.e("applyRepeatingRequestBuilder: kye=" + CaptureRequest.CONTROL_AF_TRIGGER + ", value=0");
            applyRepeatingRequest(true, 3);
        }

        public void setFaceDetectionListener(CameraController.FaceDetectionListener listener) {
            // Resetting the count makes the next result reach the new listener even when it has no
            // faces.
            faceDetectionListener = listener;
            reportedFaceCount = -1;
        }

        protected boolean applyFaceDetection(@NonNull CaptureRequest.Builder builder, @NonNull int mode, @NonNull boolean detect) {
            // Returns false when the builder already has the wanted state, where an unset key
            // counts as not yet set; turning detection on also clears the tracked face and fills
            // the crop region.
            if (!detect) {
                if (builder.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE) != null &&
                        builder.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE) == CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                    LOG.i("face detection already disabled");
                    return false;
                }
                builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
            } else {
                trackedFace = null;
                if (cropRegion == null) {
                    cropRegion = getCropRegion();
                }
                if (builder.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE) != null &&
                        builder.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE) != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                    LOG.i("face detection already enabled");
                    return false;
                }
                builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, mode);
            }
            // The scene mode follows detection, and its result is not used.
            applySceneMode(builder, detect);
            return true;
        }

        private boolean applySceneMode(CaptureRequest.Builder builder, boolean detect) {
            // Detection forces FACE_PRIORITY with USE_SCENE_MODE; turning it off restores
            // sceneMode, with auto control mode when that value is SCENE_MODE_DISABLED.
            Integer oldSceneMode = builder.get(CaptureRequest.CONTROL_SCENE_MODE);
            if (detect) {
                if (oldSceneMode == null || oldSceneMode != CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY) {
                    LOG.i("setting scene mode for face detection");
                    builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                    builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY);
                    return true;
                }
            } else {
                if (oldSceneMode == null || oldSceneMode != sceneMode) {
                    if (sceneMode == CaptureRequest.CONTROL_SCENE_MODE_DISABLED) {
                        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                    } else {
                        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                    }
                    builder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
                    return true;
                }
            }
            return false;
        }

        private void processFaces(CaptureResult captureResult) {
            // Results are skipped with no listener, no builder, detection off, no crop region or
            // no face array, and repeated empty results after an empty report are skipped too.
            if (faceDetectionListener == null || requestBuilder == null) return;
            Integer mode = requestBuilder.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE);
            if (mode == null || mode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) return;
            if (cropRegion == null) return;

            Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
            if (faces == null) return;
            if (faces.length == 0 && reportedFaceCount == 0) return;

            reportedFaceCount = faces.length;

            // Only the face closest to the previously tracked one is reported.
            int max = faces.length > 0 ? 1 : 0;

            CameraController.DetectedFace[] faceCopies = new CameraController.DetectedFace[max];
            if (max > 0) {
                if (trackedFace != null && faces.length != 1) {
                    // Distance is the square root of |dx| + |dy|, which ranks faces the same as
                    // |dx| + |dy|; tracked (100,100), faces at (130,90) and (90,150) give 40 and
                    // 60, so the first is chosen.
                    double distance = Math.sqrt(Math.abs(trackedFace.getBounds().centerX() - faces[0].getBounds().centerX()) + Math.abs(trackedFace.getBounds().centerY() - faces[0].getBounds().centerY()));
                    int trackedIndex = 0;
                    for (int i = 1; i < faces.length; i++) {
                        double tempDistance = Math.sqrt(Math.abs(trackedFace.getBounds().centerX() - faces[i].getBounds().centerX()) + Math.abs(trackedFace.getBounds().centerY() - faces[i].getBounds().centerY()));
                        // Strict comparison keeps the earlier face when distances are equal.
                        if (distance > tempDistance) {
                            trackedIndex = i;
                            distance = tempDistance;
                        }
                    }
                    trackedFace = faces[trackedIndex];
                } else {
                    trackedFace = faces[0];
                }
                faceCopies[0] = toDetectedFace(cropRegion, trackedFace);
            }
            // needSendData is true when the face count differs from the last count from any
            // session.
            boolean needSendData = Camera2Engine.this.lastFaceCount != faces.length;
            Camera2Engine.this.lastFaceCount = faces.length;
            faceDetectionListener.onFacesDetected(faceCopies, needSendData);
        }

        private CameraController.DetectedFace toDetectedFace(Rect orig, Face face) {
            Rect bounds = mapFaceBounds(orig, face.getBounds());
            return new CameraController.DetectedFace(face.getScore(), bounds);
        }

        private Rect mapFaceBounds(Rect cropRegion, Rect original) {
            // Trims the crop region to the preview's aspect; 4000x3000 has 0.75, ratio 0.5625
            // gives padding (3000 - 2250) / 2 = 375, so the region spans y 375..2625.
            Rect fdRegion;
            if (previewAspectRatio < cropRegion.height() * 1.0F / cropRegion.width()) {  // Preview is top/bottom cropped
                int padding = (int) ((cropRegion.height() - cropRegion.width() * previewAspectRatio) / 2.0F);
                fdRegion = new Rect(cropRegion.left, cropRegion.top + padding, cropRegion.right, cropRegion.bottom - padding);
            } else {  // Preview is left/right cropped
                int padding = (int) ((cropRegion.width() - cropRegion.height() / previewAspectRatio) / 2.0F);
                fdRegion = new Rect(cropRegion.left + padding, cropRegion.top, cropRegion.right - padding, cropRegion.bottom);
            }
            // Bounds are normalized by region size minus 1, then scaled to -1000..1000 and
            // clamped; left 2000 in a 0..4000 region gives 2000 / 3999 * 2000 - 1000, truncated to
            // 0.
            double normalized_left = (double) (original.left - fdRegion.left) / (fdRegion.width() - 1);
            double normalized_top = (double) (original.top - fdRegion.top) / (fdRegion.height() - 1);
            double normalized_right = (double) (original.right - fdRegion.left) / (fdRegion.width() - 1);
            double normalized_bot = (double) (original.bottom - fdRegion.top) / (fdRegion.height() - 1);

            // Map to [-1000, 1000]
            int left = Math.max((int) (normalized_left * 2000.0) - 1000, -1000);
            int right = Math.max((int) (normalized_right * 2000.0) - 1000, -1000);
            int top = Math.max((int) (normalized_top * 2000.0) - 1000, -1000);
            int bottom = Math.max((int) (normalized_bot * 2000.0) - 1000, -1000);
            left = Math.min(left, 1000);
            right = Math.min(right, 1000);
            top = Math.min(top, 1000);
            bottom = Math.min(bottom, 1000);
            return new Rect(left, top, right, bottom);
        }

        public void setTonemapProfile(TonemapProfile tonemapProfile) {
            // The profile is applied to this camera's builder and the repeating request re-sent,
            // if in PREVIEW.
            applyTonemapProfile(tonemapProfile);
            applyRepeatingRequest(true, 3);
        }
    }
}
