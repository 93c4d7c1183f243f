/*
 * Describes a finished recording by wrapping the Stub that the caller and the engine filled in.
 * The result keeps the Stub object itself rather than copying its fields. Any later write to a
 * Stub field therefore shows in the getters and in toString. endReason is read back through
 * getTerminationReason and holds one of the REASON constants.
 */
package com.torbelio.cameraview;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.size.CameraSize;

import java.io.File;

/**
 * A finished video recording.
 */
public class VideoResult {

    /** Filled by the caller and the engine while the video is recorded. */
    public static class Stub {
        public boolean isSnapshot;
        public File file;
        public CameraFacing facing;
        public CameraSize size;
        public int rotation;
        public int displayRotation;
        public int videoFrameRate;
        public int videoBitRate;
        public int audioBitRate;
        /**
         * The audio defaults of 48000 Hz and 2 channels stay in effect unless they are overwritten
         * before the Stub is used.
         */
        public int audioSampleRate = 48000;
        public int audioChannels = 2;
        public long maxDuration;
        public long maxSize;
        public int endReason;
    }

    /**
     * These are the values stored in Stub.endReason: 0 when the user stops the recording, and 1 or
     * 2 when the size limit or the duration limit ends it.
     */
    public static final int REASON_USER = 0;
    public static final int REASON_MAX_SIZE_REACHED = 1;
    public static final int REASON_MAX_DURATION_REACHED = 2;

    /**
     * Kept by reference, so the object the caller passed in stays the single source for every
     * getter.
     */
    private final Stub stub;

    public VideoResult(@NonNull Stub stub) {
        this.stub = stub;
    }

    public boolean isSnapshot() {
        return stub.isSnapshot;
    }

    public File getFile() {
        return stub.file;
    }

    public CameraSize getSize() {
        return stub.size;
    }

    public int getRotation() {
        return stub.rotation;
    }

    public int getVideoBitRate() {
        return stub.videoBitRate;
    }

    public int getVideoFrameRate() {
        return stub.videoFrameRate;
    }

    public int getTerminationReason() {
        return stub.endReason;
    }

    @NonNull
    @Override
    public String toString() {
        return "VideoResult{file=" + stub.file + ", size=" + stub.size + ", rotation=" + stub.rotation
                + ", fps=" + stub.videoFrameRate + ", bitRate=" + stub.videoBitRate
                + ", snapshot=" + stub.isSnapshot + ", endReason=" + stub.endReason + "}";
    }
}
