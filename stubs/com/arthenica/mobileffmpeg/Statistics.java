// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.Statistics: one progress report of an
// execution, read from the "time=" field of the ffmpeg binary's progress line.
package com.arthenica.mobileffmpeg;

public class Statistics {
    private final long executionId;
    private final int time;

    public Statistics(long executionId, int time) {
        this.executionId = executionId;
        this.time = time;
    }

    public long getExecutionId() {
        return executionId;
    }

    /** Output time processed so far, in milliseconds. */
    public int getTime() {
        return time;
    }
}
