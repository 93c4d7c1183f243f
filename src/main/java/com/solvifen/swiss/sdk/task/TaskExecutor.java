package com.solvifen.swiss.sdk.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's own threads: a cached pool, since a connected link and a firmware transfer each hold
 * a thread for their whole life, and a scheduler for delayed tasks.
 */
public final class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void post(Runnable task) {
        pool.execute(task);
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }

    public void postDelayed(final Runnable task, long delayMs) {
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                pool.execute(task);
            }
        }, Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
    }
}
