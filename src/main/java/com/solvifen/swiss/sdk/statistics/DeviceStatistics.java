package com.solvifen.swiss.sdk.statistics;

/**
 * Running figures of one link: the device time of the last decoded frame and frame counts.
 */
public class DeviceStatistics {
    private volatile long timestamp;
    private volatile long audioFrames;
    private volatile long eventFrames;

    public void reset() {
        timestamp = 0;
        audioFrames = 0;
        eventFrames = 0;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void countAudioFrame() {
        audioFrames++;
    }

    public void countEventFrame() {
        eventFrames++;
    }

    public long getAudioFrames() {
        return audioFrames;
    }

    public long getEventFrames() {
        return eventFrames;
    }
}
