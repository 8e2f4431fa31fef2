/*
 * Checks how GCloudCoreReporter.reportEvent hands an event to the report shadow. Known info keys
 * are renamed to numeric field ids and other keys pass through unchanged. The token opened on the
 * shadow for each event is closed again, whether or not the report succeeds.
 */
package com.tencent.gcloud.httpdns.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import httpdns.ShadowReportJni;

@RunWith(RobolectricTestRunner.class)
public class GCloudCoreReporterTest {
    @Test
    public void eventFieldsGoByKeyKindAndTheTokenIsRecycled() {
        // A LinkedHashMap keeps insertion order, so the fields' toString can be compared as a
        // fixed string.
        Map<String, String> info = new LinkedHashMap<>();
        info.put("resultCode", "0");
        info.put("methodName", "m");
        info.put("x", "y");
        assertTrue(GCloudCoreReporter.reportEvent(5, "e", info));
        ShadowReportJni.Event event = ShadowReportJni.reported.get(ShadowReportJni.reported.size() - 1);
        // The first argument 5 is expected to arrive as env 1.
        assertEquals(1, event.env);
        assertEquals("e", event.name);
        // resultCode maps to #100100 and methodName to #110102, while x keeps its name.
        assertEquals("{#100100=0, #110102=m, x=y}", event.fields.toString());
        // An empty open set means the token taken for this event was given back.
        assertTrue(ShadowReportJni.open.isEmpty());
    }

    @Test
    public void aRejectedFieldFailsTheReportAndStillRecyclesTheToken() {
        int reported = ShadowReportJni.reported.size();
        // An empty field key makes reportEvent return false.
        assertFalse(GCloudCoreReporter.reportEvent(2, "e", Collections.singletonMap("", "v")));
        // An empty event name fails the same way.
        assertFalse(GCloudCoreReporter.reportEvent(2, "", Collections.singletonMap("x", "v")));
        // Neither rejected call adds an event to reported.
        assertEquals(reported, ShadowReportJni.reported.size());
        assertTrue(ShadowReportJni.open.isEmpty());
    }
}
