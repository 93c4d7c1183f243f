package com.solvifen.swiss.sdk.statistics;

/**
 * Running figures of one link: the device time of the last decoded frame.
 */
public class DeviceStatistics {
    private volatile long timestamp;

    public void reset() {
        timestamp = 0;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
