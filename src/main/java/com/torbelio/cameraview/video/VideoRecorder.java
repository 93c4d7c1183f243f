package com.torbelio.cameraview.video;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbelio.cameraview.VideoResult;

/**
 * Records one video. start() begins, stop() ends it; the listener hears the start, the end and
 * then the result (the stub, or the error).
 */
public abstract class VideoRecorder {

    public interface VideoResultListener {
        void onVideoRecordingStart();

        void onVideoRecordingEnd();

        void onVideoBitrateChanged(int bitRate);

        void onVideoResult(@Nullable VideoResult.Stub stub, @Nullable Exception exception);
    }

    /** Default bit rate for a size and frame rate: 0.1 bit per pixel per frame, at least 1 Mbps. */
    public static int estimateBitRate(int width, int height, int frameRate) {
        int fps = frameRate > 0 ? frameRate : 30;
        return Math.max(1_000_000, (int) (0.1 * width * height * fps));
    }

    protected final VideoResultListener listener;
    protected VideoResult.Stub stub;
    protected Exception error;
    private volatile boolean recording;
    private boolean endDispatched;

    protected VideoRecorder(@NonNull VideoResultListener listener) {
        this.listener = listener;
    }

    public final void start(@NonNull VideoResult.Stub stub) {
        if (recording) return;
        this.stub = stub;
        this.error = null;
        this.endDispatched = false;
        recording = true;
        onStart();
    }

    /** isCameraShutdown: the camera is closing, the recorder must end now. */
    public final void stop(boolean isCameraShutdown) {
        if (!recording) return;
        onStop(isCameraShutdown);
    }

    public boolean isRecording() {
        return recording;
    }

    /** Milliseconds of video written so far. */
    public abstract long getRecordedTimeMs();

    protected abstract void onStart();

    protected abstract void onStop(boolean isCameraShutdown);

    protected void dispatchVideoRecordingStart() {
        listener.onVideoRecordingStart();
    }

    protected void dispatchVideoRecordingEnd() {
        if (endDispatched) return;
        endDispatched = true;
        listener.onVideoRecordingEnd();
    }

    protected void dispatchResult() {
        if (!recording) return;
        recording = false;
        dispatchVideoRecordingEnd();
        listener.onVideoResult(error == null ? stub : null, error);
    }
}
