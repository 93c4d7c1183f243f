package com.torbelio.cameraview.engine.action;

import androidx.annotation.NonNull;

/**
 * Told once when an action completes or is aborted.
 */
public abstract class ActionCallback {
    protected abstract void onActionCompleted(@NonNull CaptureListener action);

    void dispatch(@NonNull CaptureListener action) {
        onActionCompleted(action);
    }
}
