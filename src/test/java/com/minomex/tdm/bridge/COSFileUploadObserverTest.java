package com.minomex.tdm.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        for (int i = 0; i < 100 && notified.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("11,log,a.zip,7"), notified);
        assertEquals(-1, observer.NotifyUploadResult(11, "log", "a.zip", 0));
    }

    @Test
    public void invalidAddsTakeNoPlaceInTheList() {
        COSFileUploadObserver observer = COSFileUploadObserver.getInstance();
        for (int i = 0; i < 1001; i++) {
            observer.Add(-1, "log", "b.zip", callback);
        }
        observer.Add(12, "log", "b.zip", callback);
        assertEquals(0, observer.NotifyUploadResult(12, "log", "b.zip", 0));
        assertTrue(notified.contains("12,log,b.zip,0"));
    }
}
