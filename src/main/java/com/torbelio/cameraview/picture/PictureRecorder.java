/*
 * Base for a single picture capture: take() starts the work, and a subclass calls dispatchResult
 * when it succeeds or fails. The listener is called at most once per recorder.
 */
package com.torbelio.cameraview.picture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbelio.cameraview.PictureResult;

/**
 * Takes one picture and reports it once.
 */
public abstract class PictureRecorder {

    public interface PictureResultListener {
        void onPictureResult(@Nullable PictureResult.Stub stub, @Nullable Exception error);
    }

    protected final PictureResult.Stub stub;
    private final PictureResultListener listener;
    /**
     * Set on the first dispatch, and never cleared.
     */
    private boolean dispatched;

    protected PictureRecorder(@NonNull PictureResult.Stub stub, @NonNull PictureResultListener listener) {
        this.stub = stub;
        this.listener = listener;
    }

    public abstract void take();

    protected void dispatchResult(@Nullable Exception error) {
        if (dispatched) return;
        dispatched = true;
        // On error the listener gets a null stub, so partly filled data is never passed on.
        listener.onPictureResult(error == null ? stub : null, error);
    }
}
