package com.solvifen.swiss.sdk.connection.task;

public interface TransferTask {
    /**
     * Bytes the device has taken so far; a negative value is an error code.
     */
    void onProgress(long position);
}
