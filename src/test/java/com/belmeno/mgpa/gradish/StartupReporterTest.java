/*
 * Robolectric tests of StartupReporter. Each test writes a signed APK that carries marks under
 * numeric keys, points the application's sourceDir at it, starts the reporter and polls until it
 * is done, then inspects the events that ShadowMinoMex recorded. setUp clears the reporter's
 * private static reported flag by reflection and empties the recorded events, since static state
 * can carry over between tests in one JVM.
 */
package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.minomex.tdm.MinoMex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import belmeno.SignedApk;
import tdm.ShadowMinoMex;

@RunWith(RobolectricTestRunner.class)
public class StartupReporterTest {
    @Before
    public void setUp() throws Exception {
        Field reported = StartupReporter.class.getDeclaredField("reported");
        reported.setAccessible(true);
        reported.set(null, false);
        ShadowMinoMex.reports.clear();
        MinoMex.getInstance().initialize();
        AppUtil.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Polls every 20 ms for up to 5 s, and then fails if isReported is still false.
     */
    private void startWith(Map<Integer, String> marks) throws Exception {
        File apk = SignedApk.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.apk"), marks);
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
        StartupReporter.startReport();
        long end = System.currentTimeMillis() + 5000;
        while (!StartupReporter.isReported() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(StartupReporter.isReported());
    }

    @Test
    public void theApksWatermarkHashIsReportedOnce() throws Exception {
        Map<Integer, String> marks = new HashMap<>();
        marks.put(0x6f636b62, "h1");
        startWith(marks);
        // A second start after the first has finished must add no further event.
        StartupReporter.startReport();
        // The sleep gives any late event time to be recorded before the count is checked.
        Thread.sleep(200);
        assertEquals(1, ShadowMinoMex.reports.size());
        ShadowMinoMex.Report report = ShadowMinoMex.reports.get(0);
        assertEquals("vmp_wm_report", report.eventName);
        assertEquals("h1", report.eventInfo.get("hash"));
        // The expected value is the four-letter text "null", not a Java null.
        assertEquals("null", report.eventInfo.get("hash_b"));
        assertEquals("4.0.9.12", report.eventInfo.get("version_name"));
    }

    @Test
    public void theNoReportMarkSendsNothing() throws Exception {
        Map<Integer, String> marks = new HashMap<>();
        marks.put(0x6f636b62, "h1");
        marks.put(0x71717874, "skip");
        startWith(marks);
        // Waiting after isReported gives any event that would follow time to arrive before the
        // test asserts that none did.
        Thread.sleep(200);
        assertEquals(0, ShadowMinoMex.reports.size());
    }
}
