/*
 * Checks that init, reportEvent and setPushToken for channel Test reach the Test report plugin in
 * call order once the main looper has run.
 */
package com.syrotro.gcloud.msdk.api.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrotro.gcloud.msdk.TestPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MSDKPluginReportTest {
    @Test
    public void eventsReachTheReportPlugin() throws Exception {
        TestPlugins.calls.clear();
        MSDKPluginReport.init("Test");
        // The map is recorded in HashMap's text form, {k=v}, followed by the flag and the extra
        // string.
        MSDKPluginReport.reportEvent("Test", "o", "e", new HashMap<>(Collections.singletonMap("k", "v")), true, "x");
        MSDKPluginReport.setPushToken("Test", "o", "tok");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("init", "reportEvent o e {k=v} true x", "setPushToken o tok"), TestPlugins.calls);
    }
}
