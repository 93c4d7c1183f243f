/*
 * Lifecycle of a mic finder: start watching, stop watching, and deliver results to a ScanListener.
 */
package com.solvifen.swiss.sdk.module.scan;

public interface DeviceScanner {
    void start();

    void stop();

    void setScanListener(ScanListener listener);
}
