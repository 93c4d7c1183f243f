package com.solvifen.swiss.sdk.connection.task;

public interface TransferTask {
    /**
     * Bytes the device has taken so far; a negative value is an error code.
     */
    void onProgress(long position);

    /**
     * The device's verdict on the whole transfer: 0 when it took it, else a negative error code.
     */
    default void onResult(int code) {
    }
}
