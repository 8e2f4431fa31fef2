package com.tencent.estvbc.host.flowTaskLib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The flows' thread pool. It grows as needed, so the subtasks of one stage run at the same time.
 */
public class GeneralExecutor {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static ExecutorService executor() {
        return EXECUTOR;
    }
}
