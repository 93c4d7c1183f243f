/*
 * Runs engine work in order on one daemon HandlerThread. Each job is wrapped, filed under its name
 * in pending, and posted to the thread's Handler. The wrapper takes itself out of pending, runs
 * the job if the state check passes, and completes the returned Task with null or with the thrown
 * exception. Every access to pending is made under its lock. A wrapper cancelled by remove or
 * release never runs, so its Task never completes.
 */
package com.torbelio.cameraview.engine.orchestrator;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Runs the engine's jobs one at a time on its own thread. A stateful job runs only when the engine
 * has reached the given state by then; otherwise it is skipped. Jobs can be removed by name while
 * they wait.
 */
public class CameraOrchestrator {

    public interface Callback {
        @NonNull
        EngineState getCurrentState();

        /** A job threw; dispatchExceptions tells whether the host should hear of it. */
        void handleJobException(@NonNull String job, @NonNull Exception exception, boolean dispatchExceptions);
    }

    private final Callback callback;
    private final HandlerThread thread;
    private final Handler handler;
    private final Executor executor;
    /**
     * Maps each name to its wrappers that have not run yet. Several jobs may share a name, and a
     * name is dropped once its list is empty.
     */
    private final Map<String, List<Runnable>> pending = new HashMap<>();

    public CameraOrchestrator(@NonNull String name, @NonNull Callback callback) {
        this.callback = callback;
        thread = new HandlerThread(name);
        thread.setDaemon(true);
        thread.start();
        handler = new Handler(thread.getLooper());
        executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                // Runs the command inline when already on the engine thread, so a listener does
                // not queue behind pending jobs; from any other thread the command is posted.
                if (Looper.myLooper() == handler.getLooper()) {
                    command.run();
                } else {
                    handler.post(command);
                }
            }
        };
    }

    @NonNull
    public Handler getHandler() {
        return handler;
    }

    /** Runs tasks' completion listeners on the engine thread. */
    @NonNull
    public Executor getExecutor() {
        return executor;
    }

    @NonNull
    public Task<Void> schedule(@NonNull String name, boolean dispatchExceptions, @NonNull Runnable job) {
        return scheduleDelayed(name, null, 0, dispatchExceptions, job);
    }

    @NonNull
    public Task<Void> scheduleStateful(@NonNull String name, @NonNull EngineState atLeast, @NonNull Runnable job) {
        return scheduleDelayed(name, atLeast, 0, true, job);
    }

    public void scheduleStatefulDelayed(@NonNull String name, @NonNull EngineState atLeast, long delay, @NonNull Runnable job) {
        scheduleDelayed(name, atLeast, delay, true, job);
    }

    @NonNull
    private Task<Void> scheduleDelayed(@NonNull final String name, final EngineState atLeast, long delay,
                                       final boolean dispatchExceptions, @NonNull final Runnable job) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                // The wrapper removes itself before running, so a remove(name) made inside the job
                // no longer sees this wrapper.
                synchronized (pending) {
                    List<Runnable> list = pending.get(name);
                    if (list != null) {
                        list.remove(this);
                        if (list.isEmpty()) pending.remove(name);
                    }
                }
                try {
                    // The state is checked when the job runs, not when it was scheduled; a skipped
                    // job still completes its Task with null.
                    if (atLeast == null || callback.getCurrentState().isAtLeast(atLeast)) {
                        job.run();
                    }
                    source.trySetResult(null);
                } catch (Exception e) {
                    source.trySetException(e);
                    callback.handleJobException(name, e, dispatchExceptions);
                }
            }
        };
        // Filed before posting, so the wrapper always finds itself in pending when it runs and
        // leaves no stale entry behind.
        synchronized (pending) {
            List<Runnable> list = pending.get(name);
            if (list == null) {
                list = new ArrayList<>();
                pending.put(name, list);
            }
            list.add(wrapper);
        }
        // Even a delay of 0 posts the wrapper, so a job scheduled from the engine thread runs
        // after the current message.
        handler.postDelayed(wrapper, delay);
        return source.getTask();
    }

    /** Drops every waiting job with this name. */
    public void remove(@NonNull String name) {
        synchronized (pending) {
            List<Runnable> list = pending.remove(name);
            if (list != null) {
                for (Runnable runnable : list) {
                    handler.removeCallbacks(runnable);
                }
            }
        }
    }

    public void release() {
        synchronized (pending) {
            for (List<Runnable> list : pending.values()) {
                for (Runnable runnable : list) handler.removeCallbacks(runnable);
            }
            pending.clear();
        }
        // quitSafely still runs messages that are already due but drops delayed ones, and pending
        // was cleared first.
        thread.quitSafely();
    }
}
