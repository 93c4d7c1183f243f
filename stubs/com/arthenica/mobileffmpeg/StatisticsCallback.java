// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.StatisticsCallback: receives the
// progress statistics of running executions.
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
