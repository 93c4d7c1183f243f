/*
 * Stream callback: onStart, then timed byte chunks, then optional completion.
 */
package com.solvifen.swiss.listener;

public interface BufferListener {
    void onStart();

    void onData(byte[] data, long startTime, long endTime);

    /**
     * The stream ended.
     */
    default void onComplete() {
    }
}
