/*
 * Checks that MSDKTDMNativeProxy sends log events, binary data and file contents to the shadowed
 * report layer, whose reports list records each one. Reports arrive asynchronously, so every check
 * goes through await.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import tdm.ShadowMinoMex;

@RunWith(RobolectricTestRunner.class)
public class MSDKTDMNativeProxyTest {
    /**
     * Polls every 10 ms for up to 500 rounds (about five seconds) until at least count reports
     * exist, then returns the count-th one. Reading the list straight away could run before the
     * report lands.
     */
    private static ShadowMinoMex.Report await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && ShadowMinoMex.reports.size() < count; i++) {
            Thread.sleep(10);
        }
        return ShadowMinoMex.reports.get(count - 1);
    }

    @Test
    public void eventsBinariesAndFilesReachTdm() throws Exception {
        ShadowMinoMex.reports.clear();
        // initialize accepts a null argument and returns true here.
        assertTrue(MSDKTDMNativeProxy.initialize(null));
        MSDKTDMNativeProxy.innerReportLog("boom", new HashMap<>(Collections.singletonMap("vm", "core")));
        ShadowMinoMex.Report event = await(1);
        // The log event goes out with srcID 2003 and the name log. Its info adds gid 12, and the
        // extra map is stored in its toString form.
        assertEquals(2003, event.srcID);
        assertEquals("log", event.eventName);
        Map<String, String> expected = new HashMap<>();
        expected.put("gid", "12");
        expected.put("log", "boom");
        expected.put("extra", "{vm=core}");
        assertEquals(expected, event.eventInfo);

        MSDKTDMNativeProxy.reportBinary(7, "bin", "é");
        // The string is sent as its UTF-8 bytes, so é becomes two bytes.
        assertArrayEquals("é".getBytes("UTF-8"), await(2).data);
        File file = File.createTempFile("tdm", ".log");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        MSDKTDMNativeProxy.reportFile(8, "file", file.getPath());
        // A missing file sends nothing: after a 200 ms wait the list still holds exactly three
        // reports.
        MSDKTDMNativeProxy.reportFile(8, "file", file.getPath() + ".missing");
        assertArrayEquals(new byte[]{1, 2, 3}, await(3).data);
        Thread.sleep(200);
        assertEquals(3, ShadowMinoMex.reports.size());
    }
}
