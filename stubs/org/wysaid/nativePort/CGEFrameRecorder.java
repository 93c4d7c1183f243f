// Stand-in for the native libCGE frame recorder (android-gpuimage-plus), which can't be had here.
// It keeps the recording clocks the view reads: the video clock runs from startRecording, and the
// audio clock advances with each recorded audio frame. It encodes and writes nothing.
package org.wysaid.nativePort;

import java.nio.ShortBuffer;

public class CGEFrameRecorder {

    /** Encoder options handed to startRecording. */
    public static class RecordConfig {
        public int videoProfile;
        public int audioBitRate = 128000;
    }

    private boolean recording;
    private long startNanos;
    private int sampleRate;
    private long audioFrames;
    private String path;

    /** Starts a recording to path; false when one is running or the arguments are unusable. */
    public synchronized boolean startRecording(int fps, int bitRate, int sampleRate, int channels, String path,
                                               RecordConfig config, boolean withAudio) {
        if (recording || path == null || path.isEmpty() || fps <= 0 || bitRate <= 0
                || (withAudio && (sampleRate <= 0 || channels <= 0))) {
            return false;
        }
        this.sampleRate = withAudio ? sampleRate : 0;
        this.path = path;
        audioFrames = 0;
        startNanos = System.nanoTime();
        recording = true;
        return true;
    }

    /** Ends the recording; save tells whether the output should be kept. */
    public synchronized boolean endRecording(boolean save) {
        boolean wasRecording = recording;
        recording = false;
        return wasRecording && save && path != null;
    }

    /** Seconds of video since the start. */
    public synchronized double getTimestamp() {
        return recording ? (System.nanoTime() - startNanos) / 1e9 : 0.0;
    }

    /** Seconds of audio recorded. */
    public synchronized double getAudioStreamtime() {
        return sampleRate > 0 ? (double) audioFrames / sampleRate : 0.0;
    }

    /** Takes frames interleaved audio frames from the buffer. */
    public synchronized void recordAudioFrame(ShortBuffer buffer, int frames) {
        if (!recording || sampleRate <= 0) return;
        audioFrames += frames;
    }
}
