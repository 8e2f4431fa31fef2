package com.tencent.tdm.qimei.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Qimei SDK's task scheduler: runs each registered task once, in order, on one
 * background thread.
 */
public class TaskScheduler {
    private static final TaskScheduler INSTANCE = new TaskScheduler();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "qimei-task");
        thread.setDaemon(true);
        return thread;
    });

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public void register(Runnable task) {
        worker.execute(task);
    }
}
