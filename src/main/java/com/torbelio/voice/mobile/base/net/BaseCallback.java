package com.torbelio.voice.mobile.base.net;

/**
 * Result callback of the server requests. Both methods do nothing, so callers override only the
 * one they need.
 */
public class BaseCallback {

    public BaseCallback() {
    }

    public void onSuccess(Object obj, int code) {
    }

    public void onError(Object obj, int code, String errorInfo) {
    }
}
