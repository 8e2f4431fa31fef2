/*
 * Robolectric test that registers a callback with the upload observer singleton, finishes the
 * upload through the shadow, and checks that the result reaches the callback exactly once. The
 * callback may run on another thread, so the list is a CopyOnWriteArrayList and the test polls for
 * it.
 */
package com.minomex.tdm.bridge;

import static org.junit.Assert.assertEquals;

import com.minomex.tdm.ITDataMasterCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tdm.ShadowCOSFileUploadObserver;

@RunWith(RobolectricTestRunner.class)
public class COSFileUploadObserverTest {
    private final List<String> notified = new CopyOnWriteArrayList<>();
    private final ITDataMasterCallback callback = (srcID, eventName, fileName, result) ->
            notified.add(srcID + "," + eventName + "," + fileName + "," + result);

    @Test
    public void libraryResultReachesTheCallbackOnce() throws Exception {
        COSFileUploadObserver observer = COSFileUploadObserver.getInstance();
        observer.Add(11, "log", "a.zip", callback);
        ShadowCOSFileUploadObserver.finishUpload(11, "log", "a.zip", 7);
        // Polls up to 100 times at 100 ms each, about 10 seconds, and stops as soon as a
        // notification arrives.
        for (int i = 0; i < 100 && notified.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("11,log,a.zip,7"), notified);
        // A second notify for the same upload is refused with -1.
        assertEquals(-1, observer.NotifyUploadResult(11, "log", "a.zip", 0));
    }
}
