/*
 * Callbacks for a subtitle run: audio duration, segment progress and failures.
 */
package com.example.flac;

public interface RecognitionListener {
    void onDuration(long milliseconds);

    void onProgress(int speech, int total);

    void onError(RecognitionError error, String reason);
}
