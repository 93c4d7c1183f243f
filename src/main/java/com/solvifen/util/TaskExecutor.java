/*
 * Process-wide singleton, created when the class loads, that runs Runnables on one shared
 * scheduled pool, either as soon as a thread is free or after a delay in milliseconds. Both
 * methods return silently if the executor is null.
 */
package com.solvifen.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private static TaskExecutor sInstance = new TaskExecutor();
    private ScheduledExecutorService executor;
    private TimeUnit timeUnit = TimeUnit.MILLISECONDS;

    private TaskExecutor() {
        // Five core threads serve both immediate and delayed tasks, so busy threads can hold back
        // delayed ones.
        executor = Executors.newScheduledThreadPool(5);
    }

    public static TaskExecutor getInstance() {
        return sInstance;
    }

    public void execute(Runnable runnable) {
        if (executor == null) {
            return;
        }
        executor.execute(runnable);
    }

    public void schedule(Runnable runnable, long delayMilliseconds) {
        if (executor == null) {
            return;
        }
        executor.schedule(runnable, delayMilliseconds, timeUnit);
    }
}
