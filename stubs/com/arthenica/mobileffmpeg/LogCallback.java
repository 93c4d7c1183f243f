// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.LogCallback: receives FFmpeg's log
// output line by line.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
