/*
 * Shared base for the recorders: it holds the activity, the state listener, the callback
 * parameters, the file path and the elapsed time, and does the common start and stop bookkeeping.
 * Subclasses call init first, markRecording when capture begins, and stopRecording or finish to
 * end it. Both end paths clear the recording flag and the countdown and wave animation flags, and
 * close the file writer. The recording flag is static, so every instance of every subclass shares
 * it.
 */
package com.solvifen.device;

import android.app.Activity;
import android.text.TextUtils;

import com.torbelio.cameraview.internal.CountDownLayout;
import com.solvifen.peldetia.views.AudioWave;
import com.solvifen.util.LogUtils;
import com.solvifen.common.util.RecordFileWriter;
import com.solvifen.recording.RecordingController;
import com.solvifen.swiss.listener.RecordParams;

public abstract class AbsRecorderManager implements RecorderManager {

    protected Activity activity;
    protected RecordStateListener listener;
    protected RecordParams statusCallback;

    private String tag = AbsRecorderManager.class.getSimpleName();

    /**
     * Static, and the audio recorder's data callback reads it directly to drop buffers once
     * recording has stopped.
     */
    public static boolean recording = false;
    /**
     * Passed to listener.onStopped: markRecording sets it to true and finish sets it to false.
     */
    protected boolean enabled = true;
    protected String filePath = "";

    protected String soundMode = "";
    protected String outputPath = "";

    protected RecordFileWriter helper;

    protected long recordTime = 0;

    // 48 kHz, 2 channels, 16 bit: bytes per second of PCM data.
    public void updateRecordTime(long bytes) {
        // 48000 × 4 = 192000 bytes per second. For example, 384000 bytes gives 2.0 s, which is
        // 2000 ms. The cast truncates any fraction of a millisecond.
        long duration = (long) (bytes / (48000 * 4.0) * 1000);
        recordTime = duration;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    /**
     * Package-private so subclasses can toggle it: the video recorder clears it in init and sets
     * it again from camera callbacks.
     */
    boolean ready = true;

    @Override
    public boolean isReady() {
        return this.ready;
    }

    @Override
    public String getChannelMode() {
        return soundMode;
    }

    @Override
    public long getRecordTime() {
        return recordTime;
    }

    protected void markRecording() {
        LogUtils.error(tag, "_ui_startRecord");
        enabled = true;
        recording = true;
    }

    /**
     * Unlike finish, this reports onStopped, passing the enabled value set by markRecording.
     */
    public void stopRecording() {
        recording = false;
        CountDownLayout.isCounting = false;
        AudioWave.isAnimating = false;
        // Resets recordTime to 0.
        updateRecordTime(0);
        releaseWriter();
        if (listener != null) {
            listener.onStopped(enabled);
        }
    }

    protected void createWriter() {
        // With no path set, no writer is created.
        if (TextUtils.isEmpty(filePath))
            return;
        helper = new RecordFileWriter();
        helper.open(activity, filePath);
    }

    protected void releaseWriter() {
        if (helper != null) {
            helper.close();
        }
    }

    public void init(Activity activity, RecordStateListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The channel label is fixed at init time from the controller's source: "STEREO" when the
        // source is direct, otherwise "3D".
        this.soundMode = RecordingController.getInstance().isSourceDirect() ? "STEREO" : "3D";
    }

    @Override
    public void finish(boolean isRe) {
        // Clears enabled, but neither calls the listener nor resets recordTime.
        enabled = false;
        recording = false;
        CountDownLayout.isCounting = false;
        AudioWave.isAnimating = false;
        releaseWriter();
    }

    @Override
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
