/*
 * Holds one process-wide scheduled pool of POOL_SIZE threads, created when the class loads.
 * execute runs a task when a thread is free, and executeDelayed runs it after a delay in
 * milliseconds.
 */
package com.example.flac;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private static TaskExecutor instance = new TaskExecutor();
    private ScheduledExecutorService executor;
    private TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    /**
     * Ten threads, equal to GoogleSpeechEngine's maxConcurrent upload window.
     */
    public static final int POOL_SIZE = 10;

    private TaskExecutor() {
        executor = Executors.newScheduledThreadPool(POOL_SIZE);
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable command) {
        if (executor == null) {
            return;
        }
        executor.execute(command);
    }

    public void executeDelayed(Runnable command, long after) {
        if (executor == null) {
            return;
        }
        executor.schedule(command, after, timeUnit);
    }
}
