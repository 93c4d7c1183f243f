/*
 * Callback contract delivering an integer code with a result string.
 */
package com.torbelio.subtitle;

public interface FFmpegResultListener {
    void onResult(int code, String result);
}
