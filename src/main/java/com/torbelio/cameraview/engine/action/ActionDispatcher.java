/*
 * Builds composite capture actions out of CaptureListener instances. A sequence starts each child
 * when the previous one reports completion, and a timeout aborts its child once a delay runs out.
 * Both share a base class that records completion once and tells every registered ActionCallback,
 * including callbacks added later. Each child is started with the same CaptureController the
 * wrapper was given.
 */
package com.torbelio.cameraview.engine.action;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Combines actions: run several one after the other, or give one a time limit.
 */
public class ActionDispatcher {

    /** Runs the actions in order; it completes when the last one completes. */
    @NonNull
    public static CaptureListener sequence(@NonNull CaptureListener... actions) {
        // Arrays.asList wraps the given array; an empty sequence completes as soon as it starts.
        return new Sequence(Arrays.asList(actions));
    }

    /** Completes with the action, or aborts it after timeoutMs, whichever comes first. */
    @NonNull
    public static CaptureListener timeout(long timeoutMs, @NonNull CaptureListener action) {
        // The timer only starts when the returned action is started, not here.
        return new Timeout(timeoutMs, action);
    }

    private abstract static class Wrapper implements CaptureListener {
        /**
         * Copy-on-write, so a callback that registers another callback while complete is iterating
         * does not break the loop.
         */
        private final List<ActionCallback> callbacks = new CopyOnWriteArrayList<>();
        /**
         * Guards complete, so callbacks fire at most once even if a child both completes and is
         * aborted.
         */
        private boolean completed = false;

        protected void complete() {
            if (completed) return;
            completed = true;
            for (ActionCallback callback : callbacks) {
                callback.dispatch(this);
            }
        }

        @Override
        public void addCallback(@NonNull ActionCallback callback) {
            // A callback added after completion fires at once, so late listeners still hear of the
            // completion.
            if (completed) {
                callback.dispatch(this);
            } else {
                callbacks.add(callback);
            }
        }

        // The wrapped actions register themselves with the controller and get the results there.
        @Override
        public void onCaptureStarted(@NonNull CaptureController controller, @NonNull CaptureRequest request) {
        }

        @Override
        public void onCaptureProgressed(@NonNull CaptureController controller, @NonNull CaptureRequest request, @NonNull CaptureResult result) {
        }

        @Override
        public void onCaptureCompleted(@NonNull CaptureController controller, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        }
    }

    private static class Sequence extends Wrapper {
        private final List<CaptureListener> actions;
        /**
         * Index of the running child: -1 before start, and actions.size() once the sequence is
         * finished or aborted.
         */
        private int current = -1;

        Sequence(List<CaptureListener> actions) {
            this.actions = actions;
        }

        @Override
        public void start(@NonNull final CaptureController controller) {
            next(controller);
        }

        private void next(@NonNull final CaptureController controller) {
            current++;
            if (current >= actions.size()) {
                complete();
                return;
            }
            final CaptureListener action = actions.get(current);
            // Each callback remembers its child's index, so a completion arriving after the
            // sequence moved on or was aborted does not advance it.
            final int index = current;
            // Registered before the child starts, so a child that completes synchronously still
            // advances the sequence.
            action.addCallback(new ActionCallback() {
                @Override
                protected void onActionCompleted(@NonNull CaptureListener completed) {
                    if (index == current) next(controller);
                }
            });
            action.start(controller);
        }

        @Override
        public void abort(@NonNull CaptureController controller) {
            if (current >= 0 && current < actions.size()) {
                CaptureListener action = actions.get(current);
                // The index is moved past the end before the abort, so the aborted child's
                // completion sees a different index and does not start the next child.
                current = actions.size();
                action.abort(controller);
            }
            // Completes even when aborted before start or after finishing, since complete ignores
            // repeats.
            complete();
        }
    }

    private static class Timeout extends Wrapper {
        private final long timeoutMs;
        private final CaptureListener action;
        private Handler handler;
        private final Runnable expire = new Runnable() {
            @Override
            public void run() {
                // The controller is null only if the timer fires before start. After the abort,
                // this wrapper completes through the child's completion callback.
                if (controller != null) action.abort(controller);
            }
        };
        private CaptureController controller;

        Timeout(long timeoutMs, CaptureListener action) {
            this.timeoutMs = timeoutMs;
            this.action = action;
        }

        @Override
        public void start(@NonNull CaptureController controller) {
            this.controller = controller;
            Looper looper = Looper.myLooper();
            // The timer runs on the calling thread's looper, or on the main looper when that
            // thread has none.
            handler = new Handler(looper != null ? looper : Looper.getMainLooper());
            action.addCallback(new ActionCallback() {
                @Override
                protected void onActionCompleted(@NonNull CaptureListener completed) {
                    // A normal completion cancels the pending expiry before completing.
                    handler.removeCallbacks(expire);
                    complete();
                }
            });
            // Posted before the child starts, so a child that completes inside start removes an
            // expiry that already exists.
            handler.postDelayed(expire, timeoutMs);
            action.start(controller);
        }

        @Override
        public void abort(@NonNull CaptureController controller) {
            // Does not complete directly; completion follows from the child's callback.
            action.abort(controller);
        }
    }
}
