/*
 * Keeps the life cycle shared by capture actions in one int: -1 before start, 0 once started, any
 * subclass value in between, and STATE_COMPLETED at the end, which no later call can leave. Normal
 * completion and abort both unregister the action and run the callbacks, but only completion
 * through setState also calls onActionCompleted on the controller.
 */
package com.torbelio.cameraview.engine.action;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base action. start() registers it for capture results and runs onStart. A plain action is done
 * after the first completed capture that follows its start; subclasses may finish earlier or later
 * with setState(STATE_COMPLETED). On completion the controller resends its request and the
 * callbacks run.
 */
public abstract class CaptureAction implements CaptureListener {

    /**
     * Integer.MAX_VALUE leaves every smaller value free for subclasses to use as their own steps.
     */
    public static final int STATE_COMPLETED = Integer.MAX_VALUE;

    private final List<ActionCallback> callbacks = new CopyOnWriteArrayList<>();
    private CaptureController controller;
    private int state = -1;

    @Override
    public final void start(@NonNull CaptureController controller) {
        this.controller = controller;
        state = 0;
        controller.addActionListener(this);
        onStart(controller);
    }

    protected void onStart(@NonNull CaptureController controller) {
    }

    @Override
    public final void abort(@NonNull CaptureController controller) {
        // Aborting an action that has already finished does nothing, so the callbacks never run
        // twice.
        if (state == STATE_COMPLETED) return;
        controller.removeActionListener(this);
        onAbort(controller);
        // Set directly rather than through setState, so onActionCompleted is not called and the
        // request is not resent.
        state = STATE_COMPLETED;
        for (ActionCallback callback : callbacks) {
            callback.dispatch(this);
        }
    }

    protected void onAbort(@NonNull CaptureController controller) {
    }

    protected final void setState(int newState) {
        if (state == STATE_COMPLETED) return;
        state = newState;
        if (newState == STATE_COMPLETED) {
            CaptureController current = controller;
            // The controller is null when setState runs before start; then only the callbacks hear
            // of the completion.
            if (current != null) {
                current.removeActionListener(this);
                current.onActionCompleted(this);
            }
            // The list is copy-on-write, so this loop walks a snapshot and a callback added during
            // dispatch is not called here.
            for (ActionCallback callback : callbacks) {
                callback.dispatch(this);
            }
        }
    }

    protected final int getState() {
        return state;
    }

    public final boolean isCompleted() {
        return state == STATE_COMPLETED;
    }

    @NonNull
    protected final CaptureController getController() {
        return controller;
    }

    @Override
    public void addCallback(@NonNull ActionCallback callback) {
        // A callback added after completion runs at once instead of waiting, and one already in
        // the list is not added twice.
        if (state == STATE_COMPLETED) {
            callback.dispatch(this);
        } else if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void onCaptureStarted(@NonNull CaptureController controller, @NonNull CaptureRequest request) {
    }

    @Override
    public void onCaptureProgressed(@NonNull CaptureController controller, @NonNull CaptureRequest request, @NonNull CaptureResult result) {
    }

    @Override
    public void onCaptureCompleted(@NonNull CaptureController controller, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        // Only state 0 completes here, so a subclass that has moved to its own state keeps running
        // until it calls setState(STATE_COMPLETED) itself.
        if (state == 0) {
            setState(STATE_COMPLETED);
        }
    }
}
