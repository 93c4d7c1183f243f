/*
 * Declares the contract between a camera view and an engine. It has abstract tasks for starting
 * and stopping the engine, the binding and the preview, plus abstract setters for capture
 * parameters and queries about cameras, outputs, faces and focus. Events and results go back to
 * the host through Callback. The only instance state kept here is the video stabilization flag;
 * every other value lives in subclasses. SupportLevel converts feature availability to and from an
 * int code, and DetectedFace carries one face to the listener.
 */
package com.torbelio.cameraview.engine;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.torbelio.cameraview.CameraException;
import com.torbelio.cameraview.CameraInfo;
import com.torbelio.cameraview.PictureResult;
import com.torbelio.cameraview.VideoResult;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.controls.Flash;
import com.torbelio.cameraview.controls.Hdr;
import com.torbelio.cameraview.controls.PictureFormat;
import com.torbelio.cameraview.controls.WhiteBalance;
import com.torbelio.cameraview.frame.Frame;
import com.torbelio.cameraview.gesture.AutoFocusCallback;
import com.torbelio.cameraview.metering.FocusPoint;
import com.torbelio.cameraview.utils.CameraLogger;

/**
 * The API a camera engine offers to its view. Values set here are applied by the engine on its
 * own thread; results come back through the Callback.
 */
public abstract class CameraController {

    /**
     * TAG is this class's simple name, so anything logged through the shared LOG carries
     * "CameraController", even when a subclass does the logging.
     */
    public static final String TAG = CameraController.class.getSimpleName();
    public static final CameraLogger LOG = CameraLogger.create(TAG);

    /** The host of the engine (the view); getContext must be the Activity. */
    public interface Callback {
        @NonNull
        Context getContext();

        void dispatchOnCameraOpened(@NonNull CameraInfo info);

        void dispatchOnCameraClosed();

        void dispatchError(@NonNull CameraException exception);

        void onPreviewStarting();

        void dispatchFrame(@NonNull Frame frame);

        void dispatchOnZoomChanged(float newValue, @Nullable PointF[] fingers);

        void dispatchOnExposureCorrectionChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers);

        void dispatchOnFocusStart(@Nullable AutoFocusCallback callback, @NonNull PointF point);

        void dispatchOnFocusEnd(@Nullable AutoFocusCallback callback, boolean success, @NonNull PointF point);

        void dispatchOnPictureTaken(@NonNull PictureResult.Stub stub);

        void dispatchOnVideoTaken(@NonNull VideoResult.Stub stub);

        void dispatchOnVideoRecordingStart(long realtimeNanos);

        void dispatchOnVideoRecordingEnd();

        void dispatchOnVideoBitrateChanged(int bitRate);

        void dispatchOnRecordingProgress(int progress);
    }

    /** Whether a camera feature is there; the code travels in intents. */
    public enum SupportLevel {
        /**
         * The codes are 1, 0 and -1. fromValue matches against these and falls back to unKnown.
         */
        support(1), unSupport(0), unKnown(-1);

        private final int code;

        SupportLevel(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns the same stored code as getCode.
         */
        public int getValue() {
            return code;
        }

        @NonNull
        public static SupportLevel fromValue(int value) {
            // A linear scan over the three constants. Any value that matches none of them, such as
            // 2 or -5, ends at unKnown instead of throwing.
            for (SupportLevel level : values()) {
                if (level.code == value) return level;
            }
            return unKnown;
        }
    }

    public interface FaceDetectionListener {
        /** Faces with bounds in -1000..1000 of the preview; countChanged when the count changed. */
        void onFacesDetected(@NonNull DetectedFace[] faces, boolean countChanged);
    }

    public static class DetectedFace {
        public final int score;
        /**
         * score and bounds are stored exactly as passed; bounds is kept by reference, not copied.
         */
        public final Rect bounds;

        public DetectedFace(int score, Rect bounds) {
            this.score = score;
            this.bounds = bounds;
        }
    }

    /**
     * Defaults to false. It is held here for every engine rather than in a subclass and is read
     * back through getVideoStabilization.
     */
    private boolean videoStabilization;

    // Engine lifecycle, run by the subclass's orchestrator.

    @NonNull
    protected abstract Task<CameraInfo> onStartEngine();

    @NonNull
    protected abstract Task<Void> onStopEngine();

    @NonNull
    protected abstract Task<Void> onStartBind();

    @NonNull
    protected abstract Task<Void> onStopBind();

    @NonNull
    protected abstract Task<Void> onStartPreview();

    @NonNull
    protected abstract Task<Void> onStopPreview();

    protected abstract boolean collectCameraInfo(@NonNull CameraFacing... facings);

    // Parameters.

    @NonNull
    public abstract TonemapProfile getTonemapProfile();

    public abstract void setTonemapProfile(@NonNull TonemapProfile profile);

    public abstract float getZoom();

    public abstract void setZoom(float zoom, @Nullable PointF[] points, boolean notify);

    public abstract float getExposureCorrection();

    public abstract float getExposureCorrectionAt(int index);

    public abstract void setExposureCorrection(float value, @NonNull float[] bounds, @Nullable PointF[] points, boolean notify);

    /**
     * Like setExposureCorrection, but with an extra index, matching the other index-taking members
     * such as getExposureCorrectionAt and isOutputEnabledAt.
     */
    public abstract void setExposureCorrectionAt(float value, @NonNull float[] bounds, @Nullable PointF[] points, boolean notify, int index);

    public abstract void setFlashMode(@NonNull Flash flash);

    public abstract void setLocation(@Nullable Location location);

    public abstract void setWhiteBalance(@NonNull WhiteBalance whiteBalance);

    public abstract void setHdrMode(@NonNull Hdr hdr);

    public abstract void setPreviewFrameRate(float previewFrameRate);

    public abstract void setPictureFormat(@NonNull PictureFormat pictureFormat);

    public abstract void setPlaySounds(boolean playSounds);

    public abstract void setHasFrameProcessors(boolean hasFrameProcessors);

    public abstract void setFrameProcessingFormat(int format);

    /**
     * Only stores the flag; nothing in this class passes it on to a camera.
     */
    public void setVideoStabilization(boolean enabled) {
        videoStabilization = enabled;
    }

    public boolean getVideoStabilization() {
        return videoStabilization;
    }

    // Cameras and outputs.

    public abstract boolean isOutputEnabled();

    public abstract boolean isOutputEnabledAt(int index);

    public abstract boolean hasTwoCameras();

    /**
     * May be null, so callers must handle the case where no second camera info is available.
     */
    @Nullable
    public abstract CameraInfo getOtherCameraInfo();

    public abstract int getSensorOrientation();

    public abstract int getActiveCameraPosition();

    /**
     * Takes a screen point; selectCameraForPoint below takes the same kind of point.
     */
    public abstract int findCameraIndexAt(PointF point);

    public abstract void selectCameraForPoint(PointF point);

    // Faces and focus.

    @NonNull
    public abstract SupportLevel getSupportLevel();

    public abstract boolean setFaceDetectionEnabled(boolean enable);

    public abstract void setFaceDetectionListener(@Nullable FaceDetectionListener listener);

    /**
     * The optional AutoFocusCallback passed here has the same type as the one taken by Callback's
     * focus start and end methods, along with a PointF.
     */
    public abstract void startAutoFocus(@Nullable AutoFocusCallback callback, @NonNull FocusPoint point, @NonNull PointF target);

    /** Hook for device-specific fixes before recording stops; nothing by default. */
    public void applyDeviceWorkaround() {
    }

    public abstract void onPreviewSurfaceChanged();

    public abstract boolean isCamera1Engine();
}
