// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.ExecuteCallback (the Android-native
// library is not available): called once an asynchronous FFmpeg execution ends.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
