package com.tencent.gcloud.httpdns;

/**
 * Runs tasks for TaskRunner: at once, after a delay, or cancels a delayed one.
 */
public interface TaskExecutor {
    void execute(Runnable task);

    void postDelayed(Runnable task, long delayMillis);

    void cancel(Runnable task);
}
