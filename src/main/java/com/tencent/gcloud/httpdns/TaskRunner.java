/*
 * Provides two executors: a main one backed by a single HandlerThread that runs tasks in order and
 * supports delay and cancel, and a work one backed by a cached thread pool for plain execution.
 * Tasks on both are wrapped so an exception is logged instead of ending the worker.
 */
package com.tencent.gcloud.httpdns;

import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ClassName: TaskRunner <br>
 * Description: a task-runner. It can execute task in two kinds of threads, the main one can also delay or cancel them;<br>
 */
public final class TaskRunner {
    public static final TaskExecutor mainExecutor = new MainExecutor();
    public static final TaskExecutor workExecutor = new WorkExecutor();



    /**
     * Catches Exception only, so Errors still propagate; a null task becomes a no-op.
     */
    private static Runnable wrapTask(Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (task != null) {
                        task.run();
                    }
                } catch (Exception e) {
                    DnsLog.w(e, "Run task in executor failed");
                }
            }
        };
    }

    private static class MainExecutor implements TaskExecutor {
        private Handler handler;
        /**
         * Maps each caller's task to the wrapper actually posted so cancel can find it; a task
         * posted twice keeps only the latest wrapper here.
         */
        private Map<Runnable, Runnable> pendingTasks = new ConcurrentHashMap();

        MainExecutor() {
            HandlerThread thread = new HandlerThread("httpdns-main");
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        @Override
        public void postDelayed(Runnable task, long delayMillis) {
            // Null tasks and negative delays are ignored.
            if (task != null && 0 <= delayMillis) {
                final Runnable innerTask = wrapTask(task);
                Runnable wrapTask = new Runnable() {
                    @Override
                    public void run() {
                        // The two-argument remove clears the entry only if it still points at this
                        // wrapper, so a newer posting of the same task stays cancellable.
                        pendingTasks.remove(task, this);
                        innerTask.run();
                    }
                };
                pendingTasks.put(task, wrapTask);
                handler.postDelayed(wrapTask, delayMillis);
            }
        }

        @Override
        public void execute(Runnable task) {
            if (task != null) {
                // Immediate tasks are not recorded in pendingTasks, so cancel cannot reach them.
                handler.post(wrapTask(task));
            }
        }

        @Override
        public void cancel(Runnable task) {
            if (task != null) {
                // A task that already ran or was never delayed finds no wrapper, and nothing
                // happens.
                Runnable wrappedTask = pendingTasks.remove(task);
                if (wrappedTask != null) {
                    handler.removeCallbacks(wrappedTask);
                }
            }
        }
    }

    private static class WorkExecutor implements TaskExecutor {

        private Executor pool;

        WorkExecutor() {
            // Cached pool: threads are created on demand and named httpdns-work-0, httpdns-work-1
            // and so on, and each is forced to be non-daemon.
            this.pool = Executors.newCachedThreadPool(new ThreadFactory() {
                private AtomicInteger threadCount = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "httpdns-work-" + threadCount.getAndIncrement());
                    if (t.isDaemon()) {
                        t.setDaemon(false);
                    }
                    return t;
                }
            });
        }

        @Override
        public void execute(Runnable task) {
            if (task != null) {
                pool.execute(wrapTask(task));
            }
        }

        @Override
        public void postDelayed(Runnable task, long delayMillis) {
        }

        @Override
        public void cancel(Runnable task) {
        }
    }
}
