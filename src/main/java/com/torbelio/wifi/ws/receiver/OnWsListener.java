package com.torbelio.wifi.ws.receiver;

import java.io.File;

/**
 * Events of the web service and of what it needs (network, storage), delivered by WSReceiver on
 * the main thread.
 */
public interface OnWsListener {

    /** The server failed; code is one of the WebService.ERROR_* values. */
    void onError(int code);

    /** Network and external storage are both there again. */
    void onServAvailable();

    /** The network or the external storage went away. */
    void onServUnavailable();

    void onStarted();

    void onStopped();

    /** Upload progress: bytes received so far, bytes of the whole request, bytes per second. */
    void update(long current, long total, int speed);

    /** A file was uploaded and saved. */
    void uploadedFile(File file);

    /** A delete request was handled; repCode is "0" when the file is gone. */
    void delete(File file, String repCode);
}
