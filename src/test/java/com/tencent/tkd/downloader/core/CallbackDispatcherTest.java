/*
 * Checks that CallbackDispatcher delivers each dispatched status on a thread named down_callback,
 * in dispatch order and only once per listener even when it is added twice, with progress given as
 * a whole percentage. The COMPLETED callback releases the latch, so the assertion runs only after
 * all three calls have been heard.
 */
package com.tencent.tkd.downloader.core;

import static org.junit.Assert.assertEquals;

import com.tencent.tkd.downloader.DownloadListener;
import com.tencent.tkd.downloader.DownloadStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallbackDispatcherTest {

    @Test
    public void statusesReachEachListenerOnceInOrderOnTheCallbackThread() throws Exception {
        CallbackDispatcher dispatcher = CallbackDispatcher.getInstance();
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        DownloadListener listener = (status, info) -> {
            heard.add(Thread.currentThread().getName() + ":" + status + ":" + info.taskId + ":" + info.progress);
            if (status == DownloadStatus.COMPLETED) {
                done.countDown();
            }
        };
        dispatcher.addListener(listener);
        // Adding the same listener twice and adding null still give one delivery per status, as
        // the three-entry list shows.
        dispatcher.addListener(listener);
        dispatcher.addListener(null);
        TaskRecord task = new TaskRecord();
        task.taskId = 5;
        task.fileName = "patch.zip";
        task.totalBytes = 200;
        dispatcher.dispatchStatus(DownloadStatus.STARTED, task);
        task.downloadedBytes = 74;
        // 74 of 200 bytes is reported as progress 37, that is 74 * 100 / 200; STARTED, with
        // nothing downloaded, reports 0.
        dispatcher.dispatchStatus(DownloadStatus.PROGRESS, task);
        task.downloadedBytes = 200;
        dispatcher.dispatchStatus(DownloadStatus.COMPLETED, task);
        done.await(5, TimeUnit.SECONDS);
        // Removes the listener from the shared singleton so later tests do not hear these
        // statuses.
        dispatcher.removeListener(listener);
        assertEquals(List.of("down_callback:STARTED:5:0", "down_callback:PROGRESS:5:37", "down_callback:COMPLETED:5:100"), heard);
    }
}
