/*
 * Contract shared by the audio and video recorders: preparing, starting, finishing and cancelling
 * capture, syncing the start clock, reporting state and time, and managing the output file path.
 */
package com.solvifen.device;

import com.torbelio.cameraview.size.CameraSize;
import com.solvifen.swiss.listener.RecordParams;

public interface RecorderManager {
    boolean prepare();

    /**
     * The video recorder uses the first argument as its video bitrate; the audio recorder ignores
     * the first two.
     */
    boolean start(int sampleAudioRateInHz, CameraSize sampleVideoSize, RecordParams listener);

    void finish(boolean isRe);

    void syncClock();

    boolean isRecording();

    boolean isReady();

    void cancel();

    void onFileClosed(String path, long length);

    String getChannelMode();

    long getRecordTime();

    String getOutputPath();

    void setFilePath(String path);
}
