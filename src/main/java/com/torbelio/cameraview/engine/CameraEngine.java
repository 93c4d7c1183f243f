/*
 * Drives a camera through the OFF, ENGINE, BIND and PREVIEW states, picks capture, preview and
 * frame-processing sizes, and hands picture and video requests to subclass hooks. Public calls
 * schedule jobs on a CameraOrchestrator. startEngine, startBind and startPreview each set
 * targetState, call a hook that returns a Task, and on that Task's completion set state and move
 * to the next step. stopBindNow and stopNow unwind the same levels in reverse. A generation
 * counter, bumped by every stop or rebind, makes completions of an abandoned start return early.
 * Errors and results reach the app through the host Callback.
 */
package com.torbelio.cameraview.engine;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.torbelio.cameraview.CameraException;
import com.torbelio.cameraview.CameraInfo;
import com.torbelio.cameraview.PictureResult;
import com.torbelio.cameraview.VideoResult;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.controls.CaptureMode;
import com.torbelio.cameraview.controls.Flash;
import com.torbelio.cameraview.controls.Hdr;
import com.torbelio.cameraview.controls.PictureFormat;
import com.torbelio.cameraview.controls.WhiteBalance;
import com.torbelio.cameraview.engine.offset.Angles;
import com.torbelio.cameraview.engine.offset.Reference;
import com.torbelio.cameraview.engine.orchestrator.CameraOrchestrator;
import com.torbelio.cameraview.engine.orchestrator.EngineState;
import com.torbelio.cameraview.frame.FrameManager;
import com.torbelio.cameraview.picture.PictureRecorder;
import com.torbelio.cameraview.preview.CameraPreview;
import com.torbelio.cameraview.size.AspectRatio;
import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.cameraview.video.GlVideoRecorder;
import com.torbelio.cameraview.video.VideoRecorder;

import java.util.List;

/**
 * State, sizes and the start/stop sequence shared by engines. Every step runs on the
 * orchestrator's thread: ENGINE opens the cameras, BIND creates the sessions on the preview's
 * outputs, PREVIEW starts the repeating request.
 */
public abstract class CameraEngine extends CameraController implements
        CameraPreview.SurfaceCallback, VideoRecorder.VideoResultListener, PictureRecorder.PictureResultListener {

    /**
     * Passed to createFrameManager by getFrameManager and reported by getFrameProcessingPoolSize.
     */
    private static final int FRAME_PROCESSING_POOL_SIZE = 2;
    /** Frame processing sizes are chosen near this area. */
    private static final int FRAME_PROCESSING_AREA = 640 * 480;
    /**
     * Largest absolute gap between two width/height ratios that sameRatio still treats as equal:
     * 16:9 gives 1.7778 and 1920x1088 gives 1.7647, a gap of 0.013, so those two count as
     * different ratios.
     */
    private static final float RATIO_TOLERANCE = 0.01F;

    /**
     * Receives every event the engine reports: camera opened and closed, errors, pictures and
     * videos.
     */
    private final Callback host;
    private final CameraOrchestrator orchestrator;
    private final Angles angles = new Angles();
    private FrameManager frameManager;
    /**
     * state is the step reached so far and targetState is the step being worked toward. They are
     * volatile because getState and the orchestrator's getCurrentState may read them from other
     * threads. They differ while a hook's Task is pending, and a failed step sets targetState back
     * to the last reached state.
     */
    private volatile EngineState state = EngineState.OFF;
    private volatile EngineState targetState = EngineState.OFF;
    /** Bumped by every stop, so completions of older starts are ignored. */
    private int generation = 0;

    protected CameraPreview preview;
    protected CameraInfo cameraInfo;
    /**
     * Captures stamp only facings[0] on their stubs, so the array must hold at least one facing
     * when a capture job runs.
     */
    protected CameraFacing[] facings = {CameraFacing.BACK_NORMAL};
    protected CameraSize captureSize;
    protected CameraSize previewStreamSize;
    protected CameraSize frameProcessingSize;
    protected int frameProcessingFormat;
    protected VideoRecorder videoRecorder;
    protected PictureRecorder pictureRecorder;
    protected PictureFormat pictureFormat = PictureFormat.JPEG;
    protected boolean supportsOutput;
    /**
     * Built with a single true entry, so only output 0 is allowed until a subclass replaces this
     * config.
     */
    protected OutputSizeConfig outputSizeConfig = new OutputSizeConfig(true);
    protected Flash flashMode = Flash.OFF;
    protected WhiteBalance wb = WhiteBalance.AUTO;
    protected Hdr hdrMode = Hdr.OFF;
    protected Location locationValue;
    protected float zoomValue;
    protected float exposureCompensation;
    protected int previewFrameRate;
    protected boolean videoStabilization;
    protected boolean playSounds;
    protected boolean hasFrameProcessors;
    protected int cameraLayout = -1;
    protected int videoOrientationMode;
    /**
     * Each of these Tasks starts out already completed with a null result.
     */
    protected Task<Void> playSoundsTask = Tasks.forResult(null);
    protected Task<Void> flashTask = Tasks.forResult(null);
    protected Task<Void> locationTask = Tasks.forResult(null);
    protected Task<Void> whiteBalanceTask = Tasks.forResult(null);
    protected Task<Void> hdrTask = Tasks.forResult(null);
    protected Task<Void> zoomTask = Tasks.forResult(null);
    protected Task<Void> exposureTask = Tasks.forResult(null);
    protected Task<Void> frameRateTask = Tasks.forResult(null);

    private CaptureMode captureMode = CaptureMode.PICTURE;
    private CameraSize videoSize;
    private CameraSize pictureSize;
    private boolean pictureMetering = false;
    private boolean pictureSnapshotMetering = false;
    private long autoFocusResetDelay = 3000L;

    protected CameraEngine(@NonNull Callback callback) {
        this.host = callback;
        // Through this callback the orchestrator reads the current state and hands failed jobs
        // back to the engine.
        this.orchestrator = new CameraOrchestrator("CameraViewEngine", new CameraOrchestrator.Callback() {
            @NonNull
            @Override
            public EngineState getCurrentState() {
                return state;
            }

            @Override
            public void handleJobException(@NonNull String job, @NonNull Exception exception, boolean dispatchExceptions) {
                // Every failure is logged; when dispatchExceptions is false, logging is all that
                // happens.
                LOG.e("job", job, "failed:", exception);
                if (!dispatchExceptions) return;
                // Other exception types are wrapped with REASON_UNKNOWN, so the host always
                // receives a CameraException.
                CameraException error = exception instanceof CameraException ? (CameraException) exception
                        : new CameraException(exception, CameraException.REASON_UNKNOWN);
                // An unrecoverable error shuts the camera down first, so the host hears of the
                // close before it gets the error.
                if (error.isUnrecoverable()) {
                    stopNow();
                }
                host.dispatchError(error);
            }
        });
    }

    //region Accessors

    @NonNull
    public Callback getHost() {
        return host;
    }

    @NonNull
    public CameraOrchestrator getOrchestrator() {
        return orchestrator;
    }

    @NonNull
    public EngineState getState() {
        return state;
    }

    @NonNull
    public EngineState getTargetState() {
        return targetState;
    }

    /**
     * True while a step's Task is pending, for instance state BIND with targetState PREVIEW until
     * onStartPreview completes.
     */
    public boolean isChangingState() {
        return state != targetState;
    }

    @NonNull
    public Angles getAngles() {
        return angles;
    }

    @NonNull
    public CaptureMode getCaptureMode() {
        return captureMode;
    }

    @Nullable
    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    @NonNull
    public CameraFacing[] getFacings() {
        return facings;
    }

    public boolean hasFrameProcessors() {
        return hasFrameProcessors;
    }

    public int getFrameProcessingPoolSize() {
        return FRAME_PROCESSING_POOL_SIZE;
    }

    @NonNull
    public FrameManager getFrameManager() {
        // Created on first use with the fixed pool size and reused on every later call.
        if (frameManager == null) {
            frameManager = createFrameManager(FRAME_PROCESSING_POOL_SIZE);
        }
        return frameManager;
    }

    public boolean isVideoStabilizationSupported() {
        return cameraInfo != null && cameraInfo.supportsVideoStabilization();
    }

    /**
     * Returns the flag set by setPictureMetering, which takePicture passes to onTakePicture.
     */
    public boolean isExposureMetering() {
        return pictureMetering;
    }

    /**
     * Returns the flag set by setPictureSnapshotMetering, which takePictureSnapshot passes to its
     * hook.
     */
    public boolean isFocusMetering() {
        return pictureSnapshotMetering;
    }

    public void setPictureMetering(boolean enabled) {
        pictureMetering = enabled;
    }

    public void setPictureSnapshotMetering(boolean enabled) {
        pictureSnapshotMetering = enabled;
    }

    /**
     * True with the default 3000 ms delay; a delay of 0 or less turns the reset off.
     */
    public boolean shouldResetAutoFocus() {
        return autoFocusResetDelay > 0;
    }

    public long getAutoFocusResetDelay() {
        return autoFocusResetDelay;
    }

    public void setAutoFocusResetDelay(long delayMs) {
        autoFocusResetDelay = delayMs;
    }

    /** True when the device has the multi-lens layout (wide and tele lenses selectable). */
    public boolean isMultiLensLayout() {
        // cameraLayout starts at -1, so this stays false until a subclass sets the layout.
        return cameraLayout == 1;
    }

    public void setVideoOrientationMode(int mode) {
        videoOrientationMode = mode;
    }

    public void setDisplayOffset(int displayOffset) {
        angles.setDisplayOffset(displayOffset);
    }

    public void setDeviceOrientation(int deviceOrientation) {
        angles.setDeviceOrientation(deviceOrientation);
    }

    @Override
    public void setVideoStabilization(boolean enabled) {
        super.setVideoStabilization(enabled);
        // The base class is updated first; the protected field keeps a copy for this class and its
        // subclasses.
        videoStabilization = enabled;
    }

    //endregion

    //region Options that need a restart

    public void setPreview(@NonNull CameraPreview preview) {
        // Detaches the old preview so its surface events no longer reach this engine.
        if (this.preview != null) this.preview.setSurfaceCallback(null);
        this.preview = preview;
        // From here on this preview's surface events drive startBind and stopBindNow through the
        // SurfaceCallback methods below.
        preview.setSurfaceCallback(this);
    }

    @Nullable
    public CameraPreview getPreview() {
        return preview;
    }

    /** New facings take effect at the next start. */
    public void setFacings(@NonNull CameraFacing... facings) {
        // The array is kept as given, not copied. startEngine reads it through collectCameraInfo,
        // and every capture reads facings[0].
        this.facings = facings;
    }

    public void setMode(@NonNull final CaptureMode mode) {
        // Setting the same mode again is a no-op, so no rebind is scheduled.
        if (mode == captureMode) return;
        captureMode = mode;
        // This job is scheduled for the ENGINE state and only queues restartBind, which does the
        // teardown and rebind in a later job.
        orchestrator.scheduleStateful("mode", EngineState.ENGINE, new Runnable() {
            @Override
            public void run() {
                restartBind();
            }
        });
    }

    /**
     * Only stored: computeCaptureSize reads it in VIDEO mode, and no rebind is scheduled here.
     */
    public void setVideoSize(@Nullable CameraSize size) {
        videoSize = size;
    }

    @Nullable
    public CameraSize getVideoSize() {
        return videoSize;
    }

    /**
     * Read by computeCaptureSize outside VIDEO mode; as with the video size, nothing is rebound
     * here.
     */
    public void setPictureSize(@Nullable CameraSize size) {
        pictureSize = size;
    }

    protected void onPictureFormatChanged() {
        // Rebinds so the sessions are created again under the new format.
        restartBind();
    }

    //endregion

    //region Start and stop

    /** Opens the cameras of the facings, then binds and starts the preview when it has a surface. */
    @NonNull
    public Task<Void> start() {
        // startEngine ignores the job unless the engine is fully OFF, so repeated starts do not
        // open the cameras twice.
        return orchestrator.schedule("start", true, new Runnable() {
            @Override
            public void run() {
                startEngine();
            }
        });
    }

    /** Stops preview, sessions and cameras, in this order. */
    @NonNull
    public Task<Void> stop() {
        return orchestrator.schedule("stop", true, new Runnable() {
            @Override
            public void run() {
                // stopNow returns at once when already OFF, so the host is only told of a close
                // that actually happened.
                stopNow();
            }
        });
    }

    /** Closes and opens again, for instance with other facings. */
    @NonNull
    public Task<Void> restart() {
        // stop is queued before start and its Task is dropped; the caller only gets start's Task.
        stop();
        return start();
    }

    /** Tears down the sessions and creates them again (new sizes, modes or outputs). */
    public void restartBind() {
        orchestrator.schedule("restart bind", true, new Runnable() {
            @Override
            public void run() {
                // Skipped until the cameras are open, and also when the target is OFF.
                if (!state.isAtLeast(EngineState.ENGINE) || targetState == EngineState.OFF) return;
                // Bumping the generation makes pending bind or preview completions from the old
                // sessions return early.
                generation++;
                stopBindNow();
                startBind();
            }
        });
    }

    public void destroy() {
        stop();
        // The release is posted to the orchestrator's handler after the stop job has been
        // scheduled.
        orchestrator.getHandler().post(new Runnable() {
            @Override
            public void run() {
                orchestrator.release();
            }
        });
    }

    @EngineThread
    private void startEngine() {
        // Only a fully stopped engine starts; a start during any other state or transition is
        // ignored.
        if (state != EngineState.OFF || targetState != EngineState.OFF) return;
        // The captured generation ties the open completion to this start. Any stop in between
        // bumps the counter, so that completion returns early.
        final int startGeneration = ++generation;
        targetState = EngineState.ENGINE;
        angles.reset();
        // When no camera matches, the target goes back to OFF so the guard above does not block
        // later starts, and the exception is thrown out of the job.
        if (!collectCameraInfo(facings)) {
            targetState = EngineState.OFF;
            throw new CameraException(new IllegalStateException("No camera for " + java.util.Arrays.toString(facings)),
                    CameraException.REASON_FAILED_TO_CONNECT);
        }
        // The listener runs on the orchestrator's executor, so the state changes it makes stay on
        // the engine thread.
        onStartEngine().addOnCompleteListener(orchestrator.getExecutor(), new OnCompleteListener<CameraInfo>() {
            @Override
            public void onComplete(@NonNull Task<CameraInfo> task) {
                if (startGeneration != generation) return;
                if (!task.isSuccessful()) {
                    // A failed open returns both fields to OFF, so start can be called again.
                    state = EngineState.OFF;
                    targetState = EngineState.OFF;
                    host.dispatchError(toCameraException(task.getException(), CameraException.REASON_FAILED_TO_CONNECT));
                    return;
                }
                state = EngineState.ENGINE;
                host.dispatchOnCameraOpened(task.getResult());
                // Binds right away if the preview already has a surface; otherwise
                // onSurfaceAvailable binds later.
                startBind();
            }
        });
    }

    @EngineThread
    private void startBind() {
        // Returns silently unless the cameras are open, not yet bound, and a surface exists.
        // Because both the open completion and onSurfaceAvailable call this, whichever comes
        // second does the bind.
        if (state != EngineState.ENGINE || preview == null || !preview.hasSurface()) return;
        // Uses the current generation without bumping it; restartBind and the stops bump it before
        // any new bind.
        final int bindGeneration = generation;
        targetState = EngineState.BIND;
        Task<Void> bind;
        try {
            bind = onStartBind();
        } catch (RuntimeException e) {
            targetState = EngineState.ENGINE;
            throw e;
        }
        bind.addOnCompleteListener(orchestrator.getExecutor(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (bindGeneration != generation) return;
                if (!task.isSuccessful()) {
                    // Only the target steps back; state is still ENGINE, so a later surface event
                    // or rebind can try again.
                    targetState = EngineState.ENGINE;
                    host.dispatchError(toCameraException(task.getException(), CameraException.REASON_FAILED_TO_START_PREVIEW));
                    return;
                }
                state = EngineState.BIND;
                // The preview completion is checked against the bind's generation, so a stop after
                // the bind also voids the preview step.
                startPreview(bindGeneration);
            }
        });
    }

    @EngineThread
    private void startPreview(final int previewGeneration) {
        targetState = EngineState.PREVIEW;
        onStartPreview().addOnCompleteListener(orchestrator.getExecutor(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (previewGeneration != generation) return;
                if (!task.isSuccessful()) {
                    // The sessions stay bound; only the target returns to BIND.
                    targetState = EngineState.BIND;
                    host.dispatchError(toCameraException(task.getException(), CameraException.REASON_FAILED_TO_START_PREVIEW));
                    return;
                }
                state = EngineState.PREVIEW;
            }
        });
    }

    @EngineThread
    private void stopBindNow() {
        // Unwinds from whichever level was reached or is being reached, so a step still pending
        // (targetState ahead of state) is torn down too. Any recording is stopped before the
        // preview.
        if (state == EngineState.PREVIEW || targetState == EngineState.PREVIEW) {
            if (videoRecorder != null) videoRecorder.stop(true);
            onStopPreview();
            state = EngineState.BIND;
        }
        // After the first block a former PREVIEW engine sits at BIND, so both levels unwind in one
        // call.
        if (state == EngineState.BIND || targetState == EngineState.BIND) {
            onStopBind();
            state = EngineState.ENGINE;
        }
        // The target drops to the level reached. State OFF with target ENGINE thus becomes
        // OFF/OFF, which is why stopNow saves engineTarget beforehand.
        targetState = state;
    }

    @EngineThread
    private void stopNow() {
        // Already stopped: no hooks run and no close is dispatched.
        if (state == EngineState.OFF && targetState == EngineState.OFF) return;
        // Voids every pending open, bind and preview completion.
        generation++;
        // Read before stopBindNow overwrites targetState. Without it, a camera still opening
        // (state OFF, target ENGINE) would never get onStopEngine.
        boolean engineTarget = targetState == EngineState.ENGINE;
        stopBindNow();
        if (state == EngineState.ENGINE || targetState == EngineState.ENGINE || engineTarget) {
            onStopEngine();
        }
        state = EngineState.OFF;
        targetState = EngineState.OFF;
        host.dispatchOnCameraClosed();
    }

    @NonNull
    private static CameraException toCameraException(@Nullable Exception e, int reason) {
        // A CameraException passes through with its own reason; anything else, null included, is
        // wrapped with the given reason.
        if (e instanceof CameraException) return (CameraException) e;
        return new CameraException(e, reason);
    }

    //endregion

    //region Preview surface

    @Override
    public void onSurfaceAvailable() {
        orchestrator.schedule("surface available", true, new Runnable() {
            @Override
            public void run() {
                // No-op unless the cameras are already open; otherwise startEngine's completion
                // does the bind.
                startBind();
            }
        });
    }

    @Override
    public void onSurfaceChanged() {
        // Scheduled for the BIND state; the stream size is recomputed against the new surface
        // size.
        orchestrator.scheduleStateful("surface changed", EngineState.BIND, new Runnable() {
            @Override
            public void run() {
                CameraSize newSize = computePreviewStreamSize();
                // Only a different size triggers onPreviewStreamSizeChanged, while the surface
                // hook runs every time.
                if (!newSize.equals(previewStreamSize)) {
                    previewStreamSize = newSize;
                    onPreviewStreamSizeChanged();
                }
                onPreviewSurfaceChanged();
            }
        });
    }

    @Override
    public void onSurfaceDestroyed() {
        orchestrator.schedule("surface destroyed", true, new Runnable() {
            @Override
            public void run() {
                // Voids pending bind or preview completions, then takes the sessions down while
                // the cameras stay open for the next surface.
                generation++;
                stopBindNow();
            }
        });
    }

    //endregion

    //region Sizes

    /**
     * The capture size for the mode: the requested video or picture size when a camera offers it
     * (either orientation), else the smallest size of the same ratio that covers it, else the
     * same-ratio size closest in area, else the largest size. Sizes are in sensor orientation.
     */
    @NonNull
    protected CameraSize computeCaptureSize() {
        List<CameraSize> sizes = getSurfaceSizes();
        // VIDEO mode uses the video size; every other mode uses the picture size.
        CameraSize target = captureMode == CaptureMode.VIDEO ? videoSize : pictureSize;
        return chooseSize(sizes, target);
    }

    @VisibleForTesting
    @NonNull
    static CameraSize chooseSize(@Nullable List<CameraSize> sizes, @Nullable CameraSize target) {
        // With no offered sizes, the target turned to landscape is returned, or 1920x1080 when
        // there is no target.
        if (sizes == null || sizes.isEmpty()) {
            return target != null ? landscape(target) : new CameraSize(1920, 1080);
        }
        // The largest size by area is the fallback when there is no target or no size of the
        // target's ratio; ties keep the earlier size.
        CameraSize largest = sizes.get(0);
        for (CameraSize size : sizes) {
            if (area(size) > area(largest)) largest = size;
        }
        if (target == null) return largest;
        // Comparisons use landscape copies, so 1080x1920 matches 1920x1080, but the list's own
        // object is returned in sensor orientation.
        CameraSize wanted = landscape(target);
        CameraSize covering = null;
        CameraSize closest = null;
        for (CameraSize size : sizes) {
            CameraSize candidate = landscape(size);
            // An exact match wins at once, before any ratio or area test.
            if (candidate.equals(wanted)) return size;
            if (!sameRatio(candidate, wanted)) continue;
            // Example with sizes 4000x3000, 3840x2160, 1920x1080 and 1280x720 and a target of
            // 1600x900: the 16:9 sizes are the last three. 3840x2160 and 1920x1080 both cover the
            // target, so covering ends at 1920x1080, the smaller area.
            if (candidate.getWidth() >= wanted.getWidth() && candidate.getHeight() >= wanted.getHeight()
                    && (covering == null || area(size) < area(covering))) {
                covering = size;
            }
            // The same-ratio size closest in area, used only when none covers. With the list above
            // and a target of 4000x2250, nothing covers, and 3840x2160 (8,294,400 against
            // 9,000,000) is closest.
            if (closest == null || Math.abs(area(size) - area(wanted)) < Math.abs(area(closest) - area(wanted))) {
                closest = size;
            }
        }
        if (covering != null) return covering;
        if (closest != null) return closest;
        return largest;
    }

    /**
     * The preview stream: the smallest size of the capture ratio that covers the preview surface,
     * else the largest of that ratio, else the capture size.
     */
    @NonNull
    protected CameraSize computePreviewStreamSize() {
        List<CameraSize> sizes = getSurfaceSizes();
        CameraSize capture = captureSize != null ? captureSize : computeCaptureSize();
        CameraSize surface = preview != null ? preview.getSurfaceSize() : null;
        return choosePreviewSize(sizes, capture, surface);
    }

    @VisibleForTesting
    @NonNull
    static CameraSize choosePreviewSize(@Nullable List<CameraSize> sizes, @NonNull CameraSize capture,
                                        @Nullable CameraSize surface) {
        // A null list returns the capture size; an empty list reaches the same result after the
        // loop finds no candidate.
        if (sizes == null) return capture;
        // Without a surface size, the stream aims to cover the capture size itself.
        CameraSize wanted = surface != null ? landscape(surface) : landscape(capture);
        CameraSize covering = null;
        CameraSize largest = null;
        for (CameraSize size : sizes) {
            // Only sizes of the capture's ratio are considered, so the stream keeps the capture's
            // aspect ratio.
            if (!sameRatio(landscape(size), landscape(capture))) continue;
            if (largest == null || area(size) > area(largest)) largest = size;
            CameraSize candidate = landscape(size);
            // Example: a 4000x3000 capture and a 1080x1440 surface give wanted 1440x1080. Among
            // the 4:3 sizes 640x480, 1440x1080 and 1920x1440, 640x480 does not cover, and
            // 1440x1080 is the smallest that does.
            if (candidate.getWidth() >= wanted.getWidth() && candidate.getHeight() >= wanted.getHeight()
                    && (covering == null || area(size) < area(covering))) {
                covering = size;
            }
        }
        if (covering != null) return covering;
        if (largest != null) return largest;
        return capture;
    }

    /** The frame processing size: the size of the preview ratio closest to 640x480 in area. */
    @NonNull
    protected CameraSize computeFrameProcessingSize() {
        List<CameraSize> sizes = getFrameSizes();
        // Uses the current stream size, or computes one before the first bind.
        CameraSize stream = previewStreamSize != null ? previewStreamSize : computePreviewStreamSize();
        CameraSize best = null;
        if (sizes != null) {
            for (CameraSize size : sizes) {
                if (!sameRatio(landscape(size), landscape(stream))) continue;
                // Example for a 16:9 stream: 1280x720, 960x540 and 640x360 are 614,400, 211,200
                // and 76,800 away from 307,200, so 640x360 is chosen.
                if (best == null || Math.abs(area(size) - FRAME_PROCESSING_AREA) < Math.abs(area(best) - FRAME_PROCESSING_AREA)) {
                    best = size;
                }
            }
            // When no size has the stream's ratio, the first listed size is taken rather than the
            // stream size.
            if (best == null && !sizes.isEmpty()) best = sizes.get(0);
        }
        // The stream size itself is returned only when the list is null or empty.
        return best != null ? best : stream;
    }

    private static CameraSize landscape(CameraSize size) {
        // Squares and landscape sizes come back unchanged.
        return size.getWidth() >= size.getHeight() ? size : size.flip();
    }

    private static boolean sameRatio(CameraSize a, CameraSize b) {
        return Math.abs((float) a.getWidth() / a.getHeight() - (float) b.getWidth() / b.getHeight()) < RATIO_TOLERANCE;
    }

    private static long area(CameraSize size) {
        // Computed as a long so that width times height cannot overflow an int.
        return (long) size.getWidth() * size.getHeight();
    }

    /** The preview stream size seen from the reference (flipped when the axes are swapped). */
    @Nullable
    public CameraSize getSize(@NonNull Reference reference) {
        CameraSize size = previewStreamSize;
        if (size == null) return null;
        // Null before any stream size exists; the size is flipped only when Angles reports that
        // SENSOR and the reference have swapped axes.
        return angles.flip(Reference.SENSOR, reference) ? size.flip() : size;
    }

    @Nullable
    public CameraSize getCaptureSize(@NonNull Reference reference) {
        CameraSize size = captureSize;
        if (size == null) return null;
        // Applies the same flip rule to the capture size.
        return angles.flip(Reference.SENSOR, reference) ? size.flip() : size;
    }

    /** What a snapshot of the whole preview stream measures, before any crop. */
    @Nullable
    public CameraSize getUncroppedSnapshotSize(@NonNull Reference reference) {
        return getSize(reference);
    }

    @NonNull
    protected abstract FrameManager createFrameManager(int poolSize);

    @NonNull
    protected abstract List<CameraSize> getFrameSizes();

    @NonNull
    protected abstract List<CameraSize> getSurfaceSizes();

    protected abstract void onPreviewStreamSizeChanged();

    //endregion

    //region Pictures and videos

    public void takePicture(@NonNull final PictureResult.Stub stub) {
        // Scheduled for the BIND state; a request made in VIDEO mode fails inside the job.
        orchestrator.scheduleStateful("take picture", EngineState.BIND, new Runnable() {
            @Override
            public void run() {
                if (captureMode == CaptureMode.VIDEO) {
                    throw new IllegalStateException("Can't take hq pictures while in VIDEO mode");
                }
                // The stub is filled from the settings current when the job runs, not from those
                // at the time takePicture was called.
                stub.isSnapshot = false;
                stub.location = locationValue;
                stub.facing = facings[0];
                stub.format = pictureFormat;
                onTakePicture(stub, pictureMetering);
            }
        });
    }

    public void takePictureSnapshot(@NonNull final PictureResult.Stub stub) {
        orchestrator.scheduleStateful("take picture snapshot", EngineState.BIND, new Runnable() {
            @Override
            public void run() {
                stub.isSnapshot = true;
                stub.location = locationValue;
                stub.facing = facings[0];
                // Snapshots are always JPEG, whatever pictureFormat holds.
                stub.format = PictureFormat.JPEG;
                CameraSize output = getSize(Reference.OUTPUT);
                // Before any stream size exists, a 9:16 ratio is used.
                AspectRatio ratio = output != null ? AspectRatio.of(output) : AspectRatio.of(9, 16);
                onTakePictureSnapshot(stub, ratio, pictureSnapshotMetering);
            }
        });
    }

    /** Records through the camera's own recorder (TEMPLATE_RECORD sessions). */
    public void takeVideo(@NonNull final VideoResult.Stub stub) {
        orchestrator.scheduleStateful("take video", EngineState.BIND, new Runnable() {
            @Override
            public void run() {
                // A second start while recording is dropped without an error.
                if (isTakingVideo()) return;
                stub.isSnapshot = false;
                stub.facing = facings[0];
                onTakeVideo(stub);
            }
        });
    }

    /** Records the preview frames (filters included) together with fed audio. */
    public void takeVideoSnapshot(@NonNull final VideoResult.Stub stub, final int rotation) {
        orchestrator.scheduleStateful("take video snapshot", EngineState.BIND, new Runnable() {
            @Override
            public void run() {
                if (isTakingVideo()) return;
                stub.isSnapshot = true;
                stub.facing = facings[0];
                // A size set on the stub wins over the output-oriented stream size; with neither,
                // 9:16 is used.
                CameraSize output = stub.size != null ? stub.size : getSize(Reference.OUTPUT);
                AspectRatio ratio = output != null ? AspectRatio.of(output) : AspectRatio.of(9, 16);
                onTakeVideoSnapshot(stub, ratio, rotation);
            }
        });
    }

    public void stopVideo() {
        orchestrator.schedule("stop video", true, new Runnable() {
            @Override
            public void run() {
                // When no recorder exists there is nothing to stop; otherwise the recorder reports
                // through onVideoResult, which clears the field.
                if (videoRecorder != null) {
                    videoRecorder.stop(false);
                }
            }
        });
    }

    public boolean isTakingVideo() {
        return videoRecorder != null && videoRecorder.isRecording();
    }

    /** PCM (48 kHz, 16 bit, stereo) for the snapshot video; end marks the end of the stream. */
    public void feedAudioData(@NonNull byte[] data, int length, boolean end) {
        // The field is read once, so the type check and the call see the same recorder even if
        // onVideoResult clears it meanwhile. Recorders other than GlVideoRecorder drop the audio.
        VideoRecorder recorder = videoRecorder;
        if (recorder instanceof GlVideoRecorder) {
            ((GlVideoRecorder) recorder).feedAudioData(data, length, end);
        }
    }

    /** Milliseconds recorded so far; 0 when not recording. */
    public long getRecordingTime() {
        VideoRecorder recorder = videoRecorder;
        // Reads the field once, as feedAudioData does.
        return recorder != null ? recorder.getRecordedTimeMs() : 0L;
    }

    @Override
    public void onPictureResult(@Nullable PictureResult.Stub stub, @Nullable Exception exception) {
        // The recorder is dropped whatever the outcome. A null stub means failure, and the
        // exception is then wrapped with REASON_PICTURE_FAILED.
        pictureRecorder = null;
        if (stub != null) {
            host.dispatchOnPictureTaken(stub);
        } else {
            host.dispatchError(new CameraException(exception, CameraException.REASON_PICTURE_FAILED));
        }
    }

    @Override
    public void onVideoRecordingStart() {
        // The timestamp is in nanoseconds since boot, deep sleep included.
        host.dispatchOnVideoRecordingStart(android.os.SystemClock.elapsedRealtimeNanos());
    }

    @Override
    public void onVideoRecordingEnd() {
        host.dispatchOnVideoRecordingEnd();
    }

    @Override
    public void onVideoBitrateChanged(int bitRate) {
        host.dispatchOnVideoBitrateChanged(bitRate);
    }

    @Override
    public void onVideoResult(@Nullable VideoResult.Stub stub, @Nullable Exception exception) {
        // Clearing the recorder makes isTakingVideo false, so takeVideo and takeVideoSnapshot
        // accept new requests. A null stub means failure, reported with REASON_VIDEO_FAILED.
        videoRecorder = null;
        if (stub != null) {
            host.dispatchOnVideoTaken(stub);
        } else {
            host.dispatchError(new CameraException(exception, CameraException.REASON_VIDEO_FAILED));
        }
    }

    /**
     * Called from the take-picture job with the stub already filled; metering is the
     * pictureMetering flag.
     */
    protected abstract void onTakePicture(@NonNull PictureResult.Stub stub, boolean metering);

    protected abstract void onTakePictureSnapshot(@NonNull PictureResult.Stub stub, @NonNull AspectRatio ratio, boolean metering);

    protected abstract void onTakeVideo(@NonNull VideoResult.Stub stub);

    /**
     * outputRatio comes from the stub's size or the output-oriented stream size; rotation is
     * passed through unchanged.
     */
    protected abstract void onTakeVideoSnapshot(@NonNull VideoResult.Stub stub, @NonNull AspectRatio outputRatio, int rotation);

    //endregion
}
