/*
 * Wraps MediaRecorder for the Camera2 path. The engine first calls createInputSurface, which
 * configures and prepares the recorder and hands back its surface. Then start() reaches onStart,
 * which begins encoding, and stop() reaches onStop, which ends the file, releases the recorder and
 * reports the result. Defaults for frame rate and bit rate are written back into the stub, so the
 * listener sees the values actually used.
 */
package com.torbelio.cameraview.video;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.VideoResult;
import com.torbelio.cameraview.engine.Camera2Engine;

import java.io.IOException;

/**
 * Records a camera's frames with MediaRecorder fed through its input surface, which the engine
 * adds to the capture sessions (TEMPLATE_RECORD). The video has no audio track.
 */
public class Full2VideoRecorder extends VideoRecorder {

    /** The recorder could not be prepared. */
    public static class RecorderException extends Exception {
        RecorderException(Throwable cause) {
            super(cause);
        }
    }

    private final String cameraId;
    /**
     * Non-null only between a successful prepare and release; onStart reads null as
     * "createInputSurface was not called".
     */
    private MediaRecorder mediaRecorder;
    private Surface inputSurface;
    private long startTime;

    public Full2VideoRecorder(@NonNull Camera2Engine engine, @NonNull String cameraId) {
        super(engine);
        this.cameraId = cameraId;
    }

    /** Prepares MediaRecorder for the stub (file, size, rate, bit rate, rotation) and returns its surface. */
    @NonNull
    public Surface createInputSurface(@NonNull VideoResult.Stub stub) throws RecorderException {
        // A missing frame rate becomes 30 and a missing bit rate is estimated; both are stored in
        // the stub. For example, 1280x720 at 30 fps gives 0.1 x 921,600 x 30 = 2,764,800 bps.
        int frameRate = stub.videoFrameRate > 0 ? stub.videoFrameRate : 30;
        if (stub.videoBitRate <= 0) {
            stub.videoBitRate = estimateBitRate(stub.size.getWidth(), stub.size.getHeight(), frameRate);
        }
        stub.videoFrameRate = frameRate;
        mediaRecorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source before output format, format before encoder
            // and size settings, and prepare last. A wrong order throws IllegalStateException,
            // which is caught below.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(stub.size.getWidth(), stub.size.getHeight());
            mediaRecorder.setVideoFrameRate(frameRate);
            mediaRecorder.setVideoEncodingBitRate(stub.videoBitRate);
            mediaRecorder.setOrientationHint(stub.rotation);
            mediaRecorder.setOutputFile(stub.file.getAbsolutePath());
            mediaRecorder.prepare();
        } catch (IOException | RuntimeException e) {
            // A failed setup releases the recorder and clears the field, so a later start reports
            // the missing setup rather than using a broken recorder.
            mediaRecorder.release();
            mediaRecorder = null;
            throw new RecorderException(e);
        }
        inputSurface = mediaRecorder.getSurface();
        return inputSurface;
    }

    @NonNull
    public Surface getInputSurface() {
        return inputSurface;
    }

    @NonNull
    public String getCameraId() {
        return cameraId;
    }

    @Override
    protected void onStart() {
        if (mediaRecorder == null) {
            error = new IllegalStateException("createInputSurface was not called.");
            dispatchResult();
            return;
        }
        try {
            mediaRecorder.start();
        } catch (RuntimeException e) {
            error = e;
            release();
            dispatchResult();
            return;
        }
        // Set only after a successful start, so getRecordedTimeMs reads 0 until then.
        startTime = SystemClock.elapsedRealtime();
        dispatchVideoRecordingStart();
        listener.onVideoBitrateChanged(stub.videoBitRate);
    }

    @Override
    protected void onStop(boolean isCameraShutdown) {
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after start leaves no valid file.
            error = e;
        }
        // Even when stop threw, the recorder is released and the listener gets the result, with
        // the error in place of the stub.
        release();
        dispatchResult();
    }

    private void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    @Override
    public long getRecordedTimeMs() {
        return isRecording() && startTime > 0 ? SystemClock.elapsedRealtime() - startTime : 0L;
    }
}
