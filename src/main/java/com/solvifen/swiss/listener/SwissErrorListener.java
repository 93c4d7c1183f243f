package com.solvifen.swiss.listener;

/**
 * Callback for SDK errors with their code and message.
 */
public interface SwissErrorListener {
    void onError(int code, String message);
}
