/*
 * Delivers download status changes to registered listeners on its own background thread.
 * dispatchStatus resolves task info on the caller's thread, then posts a task to this thread's
 * looper. That task logs the change, tracks a per-task progress step, and copies the listener list
 * under its lock. It notifies the copy outside the lock, so callbacks may add or remove listeners.
 */
package com.tencent.tkd.downloader.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.SparseArray;

import com.tencent.tkd.downloader.DownloadListener;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.DownloadTaskInfo;
import com.tencent.tkd.downloader.utils.DownloadLogger;

import java.util.ArrayList;
import java.util.List;

public final class CallbackDispatcher extends HandlerThread implements ListenerRegistry {

    /**
     * Class initialisation creates the instance on the first getInstance call, and the JVM runs it
     * only once.
     */
    static final class InstanceHolder {
        private static CallbackDispatcher INSTANCE = new CallbackDispatcher();
    }

    private static void notifyListeners(DownloadStatus status, DownloadTaskInfo info,
            List<DownloadListener> list) {
        for (DownloadListener L : list) {
            L.onDownloadStatusChanged(status, info);
        }
    }

    private final List<DownloadListener> listeners = new ArrayList<DownloadListener>();
    /**
     * The reused copy is touched only on the handler thread, so it needs no lock of its own.
     */
    private final List<DownloadListener> snapshot = new ArrayList<DownloadListener>();
    /**
     * Holds the last logged progress step (percent divided by 10) per task id and is used only on
     * the handler thread.
     */
    private final SparseArray<Integer> progressByTask = new SparseArray<Integer>();
    private final TaskInfoResolver infoResolver = new DefaultTaskInfoResolver();
    private Handler handler;

    private CallbackDispatcher() {
        super("down_callback", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which waits until the looper exists; the
        // handler then runs posted tasks on this thread.
        start();
        handler = new Handler(getLooper());
    }

    public static CallbackDispatcher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public final void addListener(DownloadListener listener) {
        synchronized (listeners) {
            // Nulls and duplicates are ignored, so each listener is called once per status.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public final void removeListener(DownloadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public final void dispatchStatus(final DownloadStatus status, final TaskRecord taskRecord) {
        final DownloadTaskInfo info = infoResolver.resolve(taskRecord);
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                if (status == DownloadStatus.PROGRESS) {
                    final int progress = info.progress;
                    Integer lastProgress = progressByTask.get(info.taskId);
                    // Only log progress when it crosses another 10% step
                    if (lastProgress == null || progress / 10 > lastProgress.intValue()) {
                        DownloadLogger.log("TKD_DOWN::CallDispatcher", "PROGRESS_CHANGE status=[" + status + "], TASK_ID=[" + info.taskId + "], name=[" + info.fileName + "]"
                                + ", progress=[" + progress + "]");
                        // Stores the step, not the percent: after 35 (step 3), progress 39 gives 3
                        // and is not logged, while 40 gives 4 and is logged and stored.
                        progressByTask.put(info.taskId, progress / 10);
                    }
                } else {
                    DownloadLogger.log("TKD_DOWN::CallDispatcher", "STATE_CHANGE status=[" + status + "], TASK_ID=[" + info.taskId + "], name=[" + info.fileName + "]");
                    // Clearing the entry makes the task's next progress event log again.
                    progressByTask.remove(info.taskId);
                }
                synchronized (listeners) {
                    snapshot.clear();
                    snapshot.addAll(listeners);
                }

                // Iterating the copy outside the lock means a listener that edits the list does
                // not break this loop, and callbacks do not hold the lock.
                notifyListeners(status, info, snapshot);
            }
        };
        handler.post(task);
    }
}
