/*
 * Checks that init, logInfo and reportException for channel Test reach the Test crash plugin,
 * recorded in call order.
 */
package com.syrotro.gcloud.msdk.api.crash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrotro.gcloud.msdk.TestPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MSDKPluginCrashTest {
    @Test
    public void callsReachTheCrashPlugin() throws Exception {
        // The record list is static, so it is emptied before the calls.
        TestPlugins.calls.clear();
        MSDKPluginCrash.init("Test");
        MSDKPluginCrash.logInfo("Test", 2, "tag", "line");
        MSDKPluginCrash.reportException("Test", 1, "E", "boom", "stack", new HashMap<>());
        // Runs work posted to the main looper before the record is compared; the empty map is
        // recorded as {}.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("init", "logInfo 2 tag line", "reportException 1 E boom {}"), TestPlugins.calls);
    }
}
