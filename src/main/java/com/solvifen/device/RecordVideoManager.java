/*
 * Records video through a CameraView and feeds the audio stream from RecordingController into the
 * camera's encoder, then saves the result to the media store. init binds the view, installs a
 * camera listener and, after a short delay, ensures a default filter group. start creates a
 * VideoSaver, begins the audio feed and starts camera recording into the saver's path. finish or
 * cancel stops the camera and the controller. The camera's onVideoRecordingEnd then notifies the
 * listener, saves the file and runs the base finish 800 ms later. ready stays false from init
 * until the filter step or a camera callback sets it.
 */
package com.solvifen.device;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbelio.cameraview.CameraException;
import com.torbelio.cameraview.CameraInfo;
import com.torbelio.cameraview.CameraListener;
import com.torbelio.cameraview.CameraView;
import com.torbelio.cameraview.PictureResult;
import com.torbelio.cameraview.VideoResult;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.filter.DefaultFilter;
import com.torbelio.cameraview.base.Filter;
import com.torbelio.cameraview.filter.FilterGroup;
import com.torbelio.cameraview.filter.FilterType;
import com.torbelio.cameraview.filter.NoFilter;
import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.cameraview.config.CameraViewConfig;
import com.solvifen.peldetia.views.SoundDanceView;
import com.solvifen.media.util.VideoSaver;
import com.solvifen.recording.BaseRecorder;
import com.solvifen.recording.RecordingController;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.listener.RecordParams;

import java.io.File;

public class RecordVideoManager extends AbsRecorderManager {
    private static int previewWidth = 720;
    private static int previewHeight = 480;

    private String logTag = RecordVideoManager.class.getSimpleName();
    private VideoSaver videoEncoder;

    private BitrateListener bitrateListener;
    private CameraFallbackListener fallbackListener;

    private CameraView cameraView;

    private SoundDanceView leftWave;
    private SoundDanceView rightWave;
    private ProgressListener progressListener;

    /**
     * Clearing the listeners first means calling init again does not register the same callbacks
     * twice. The filter check runs 200 ms later, on the looper of the thread that called init.
     */
    private void setupFilter() {
        if (cameraView == null) {
            return;
        }
        cameraView.clearCameraListeners();
        cameraView.addCameraListener(cameraListener);
        new android.os.Handler().postDelayed(() -> {
            Filter currentFilter = cameraView.getFilter();
            // Only a missing filter or a NoFilter is replaced, with a dual-input group that wraps
            // a DefaultFilter.
            if (currentFilter != null && !(currentFilter instanceof NoFilter)) {
                // A real filter is already set; keep it.
                boolean isFilterGroup = currentFilter instanceof FilterGroup;
            } else {
                FilterGroup filterGroup = new FilterGroup();
                filterGroup.setInputType(FilterType.DUAL_INPUT_TEXTURE.getValue());
                filterGroup.addFilter(new DefaultFilter());
                cameraView.setFilter(filterGroup);
            }
            // Set after the filter step whichever branch ran.
            ready = true;
        }, 200);
    }

    @Override
    public boolean prepare() {
        // Always false: video capture begins only through start.
        return false;
    }

    private void finishVideo() {
        String displayName = "";
        long length = 0;
        if (videoEncoder != null) {
            // Uses the base recordTime field, not the camera timestamp that getRecordTime returns.
            videoEncoder.setDuration(recordTime);
            displayName = videoEncoder.getDisplayName();
            String path = videoEncoder.getPath();
            // The size is read from disk before saving; File.length gives 0 for a missing file.
            // Clearing the saver makes a second call report an empty name and 0.
            length = new File(path).length();
            videoEncoder.saveToMediaStore();
            videoEncoder = null;
        }
        onFileClosed(displayName, length);
    }

    private void startFrameFeed() {
        // Sends audio bytes to the camera's encoder instead of a file, using bufferSize, cast to
        // int, as the length.
        RecordingController.getInstance().setDataCallback(new RecordingController.DataCallback() {
            @Override
            public void onData(byte[] buffer, long bufferSize,
                               byte[] dataSrc, long dataSrcSize,
                               boolean swaped) {
                if (cameraView != null) {
                    cameraView.feedAudioData(buffer, (int) bufferSize, false);
                }
            }

            @Override
            public void onEnd() {
                // Empty buffer marks the end of the stream.
                if (cameraView != null) {
                    // The end flag goes with 4096 zeroed bytes.
                    cameraView.feedAudioData(new byte[4096], 4096, true);
                }
            }

            @Override
            public void onLevel(int levelLeft, int levelRight) {
                // Updates the level views on whatever thread delivers the callback.
                setLevel(levelLeft, 0);
                setLevel(levelRight, 1);
            }
        });
        // Passes true where the audio recorder passes false, along with the saver's display name.
        RecordingController.getInstance().startRecording(
                videoEncoder.getDisplayName(),
                true,
                statusCallback
        );
    }

    private void stopCapture() {
        RecordingController.getInstance().stopRecording();
    }

    @Override
    public long getRecordTime() {
        // Elapsed time comes from the camera's timestamp, or 0 when there is no view.
        if (cameraView == null) {
            return 0;
        }
        return cameraView.getTimeStamp();
    }

    @Override
    public String getOutputPath() {
        if (videoEncoder != null) {
            outputPath = videoEncoder.getPath();
        }
        return outputPath;
    }

    @Override
    public void cancel() {
        // The camera stops too; its onVideoRecordingEnd reports the stop and saves the file.
        if (cameraView != null) {
            // Passes false and leaves enabled unchanged, so onVideoRecordingEnd reports onStopped
            // with the value set by markRecording.
            cameraView.stopVideoRecording(false);
        }
        stopCapture();
    }

    public void init(Activity activity, RecordStateListener listener,
                     CameraView cameraView, SoundDanceView leftWave, SoundDanceView rightWave, BitrateListener bitrateListener, CameraFallbackListener fallbackListener) {
        super.init(activity, listener);
        // Stays not ready until the filter step or a camera callback sets it.
        ready = false;
        this.cameraView = cameraView;
        this.leftWave = leftWave;
        this.rightWave = rightWave;
        this.bitrateListener = bitrateListener;
        this.fallbackListener = fallbackListener;
        setupFilter();
    }

    @Override
    public boolean start(int sampleAudioRateInHz, CameraSize sampleVideoSize, RecordParams listener) {
        // The recording flag is set even when there is no camera view.
        super.markRecording();

        videoEncoder = new VideoSaver(activity);
        statusCallback = listener;
        // Announces the new file with size 0 before anything is written.
        onFileClosed(videoEncoder.getDisplayName(), 0);
        if (cameraView != null) {
            startFrameFeed();
            // The first parameter is used as the video bitrate.
            cameraView.setVideoBitRate(sampleAudioRateInHz);
            // Without a camera view, nothing is recorded but true is still returned.
            cameraView.startVideoRecording(new File(videoEncoder.getPath()), sampleVideoSize);
        }
        return true;
    }

    @Override
    public void onFileClosed(String fileName, long fileSize) {
    }

    public void setProgressListener(ProgressListener l) {
        this.progressListener = l;
    }

    private void setLevel(int level, int index) {
        // Clamps to 0..100, so 150 becomes 100; index 0 drives the left view.
        final int _level = level > 100 ? 100 : level;
        final int _level1 = _level < 0 ? 0 : _level;
        if (index == 0) {
            leftWave.setLevelData(_level1);
        } else {
            rightWave.setLevelData(_level1);
        }
    }

    /**
     * Holds the finish argument until the deferred base finish in onVideoRecordingEnd.
     */
    private boolean restartAfterStop = false;
    @Override
    public void finish(boolean isRe) {
        // enabled is cleared before stopping, so onVideoRecordingEnd reports onStopped(false).
        // cameraView must be non-null, because it is used without a check.
        restartAfterStop = isRe;
        enabled = false;
        cameraView.stopVideoRecording(isRe);
        stopCapture();
    }

    @Override
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void syncClock() {
    }

    private CameraListener cameraListener = new CameraListener() {

        @Override
        public void onCameraOpened(@NonNull CameraInfo info) {
            CameraViewConfig.log(logTag, "onCameraOpened: " + info.toString());
            ready = true;

        }

        @Override
        public void onVideoRecordingEnd() {
            // Order matters: the listener is told first, then the file is saved and the state
            // reset. The base finish, which clears flags and releases the writer, runs 800 ms
            // later with the stored restart flag.
            super.onVideoRecordingEnd();
            CameraViewConfig.log(logTag, "onVideoRecordingEnd: ");
            if (listener != null) {
                listener.onStopped(enabled);
            }
            finishVideo();
            recordTime = 0;
            ready = true;
            new Handler().postDelayed(() -> {
                RecordVideoManager.super.finish(restartAfterStop);
            }, 800);

        }

        @Override
        public void onRecordingProgress(int percent) {
            super.onRecordingProgress(percent);
            if (progressListener != null) {
                progressListener.onProgress(percent);
            }
        }

        @Override
        public void onCameraClosed() {
            super.onCameraClosed();
            ready = true;
        }

        @Override
        public void onCameraError(@NonNull CameraException exception) {
            super.onCameraError(exception);
            CameraViewConfig.log(logTag, "onCameraError: " + exception.toString());
            ready = true;
            // Only in multi-camera mode does an error switch to the front camera alone and notify
            // the fallback listener. Otherwise the error is only logged.
            if (cameraView.isMultiCameraMode()) {
                cameraView.setFacing(new CameraFacing[]{CameraFacing.FRONT}, 0, true);
                if (fallbackListener != null) {
                    fallbackListener.onFallback();
                }
            }
        }

        @Override
        public void onZoomChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers) {
            super.onZoomChanged(newValue, bounds, fingers);
        }

        @Override
        public void onVideoBitrateChanged(int videoBitrate) {
            super.onVideoBitrateChanged(videoBitrate);
            CameraViewConfig.log(logTag, "VideoMediaEncoder: videoBitrate === " + videoBitrate);
            // Called without a null check, so init must receive a non-null BitrateListener.
            bitrateListener.onBitrate(videoBitrate);
        }

        @Override
        public void onPictureTaken(@NonNull PictureResult picture) {
            super.onPictureTaken(picture);
            CameraViewConfig.log(logTag, "onPictureTaken: ");
        }

        @Override
        public void onVideoTaken(@NonNull VideoResult video) {
            super.onVideoTaken(video);
            CameraViewConfig.log(logTag, "MediaEncoderEngine onVideoTaken: " + video.toString());
        }

        @Override
        public void onVideoRecordingStart(long realtime) {
            super.onVideoRecordingStart(realtime);
            CameraViewConfig.log(logTag, "onVideoRecordingStart: " + realtime);
            // Divides by 1,000,000, so 5,000,000,000 becomes 5000. The value is then shared the
            // same way as the audio recorder's syncClock.
            BaseRecorder.audioStartTime = realtime / 1000 / 1000;
            SwissDeviceManager.getInstance().syncStartTime(BaseRecorder.audioStartTime);
            if (listener != null) {
                listener.onStarted(true);
            }
        }

        @Override
        public void onExposureCorrectionChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers) {
            super.onExposureCorrectionChanged(newValue, bounds, fingers);
            CameraViewConfig.log(logTag, "onExposureCorrectionChanged: ");
        }

        @Override
        public void onOrientationChanged(int focusTime) {
            super.onOrientationChanged(focusTime);
        }

        @Override
        public void onAutoFocusStart(@NonNull PointF point) {
            super.onAutoFocusStart(point);
        }

        @Override
        public void onAutoFocusEnd(boolean success, @NonNull PointF point) {
            super.onAutoFocusEnd(success, point);
        }
    };

    /**
     * Told when a camera error makes the recorder switch to the front camera.
     */
    public interface CameraFallbackListener {
        void onFallback();
    }

    /**
     * Receives the camera's recording progress value.
     */
    public interface ProgressListener {
        void onProgress(int delta);
    }

    /**
     * Receives each video bitrate change that the camera reports.
     */
    public interface BitrateListener {
        void onBitrate(int bitsPerSecond);
    }
}
