/*
 * Callback for a task that completes, completes with a string, or is cancelled.
 */
package com.torbelio.voice.recording;

public interface TaskListener{
    void onComplete();

    void onCompleteWith(String param);

    /**
     * 取消
     */
    void onCancel();
}
