/*
 * Checks that messages raised before the script libraries load are held back, then replayed once
 * loading completes: the sensitive-info flag goes first and the lifecycle events follow. It then
 * checks that a later sensitive message goes out at once, and that MSDKSensitiveHelper answers
 * from the values stored in MSDKWare.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.syrotro.gcloud.msdk.api.sensitive.MSDKSensitiveHelper;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.sensitive.MSDKSensitive;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs in a sandbox of its own (the extra instrumented package only sets it apart), so that the
 * script libraries start out not loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "msdk.unloaded")
public class MSDKPIXInitTest {
    @Test
    public void messagesBeforeTheLibrariesLoadAreReplayedSensitiveFirst() throws Exception {
        assertFalse(MSDKPIXInit.isLoadLibDone());
        List<String> toJs = new ArrayList<>();
        // Captures each JSON string that would be sent to the scripts.
        MSDKPIXMessageUtils.setJsMessageHandler(toJs::add);
        MSDKPlatform.registerMSDKLifeCycle(Robolectric.buildActivity(Activity.class).setup().get());
        MSDKSensitive.setCouldCollectSensitiveInfo(true);
        // The activity's lifecycle events and the collect flag have both been raised, but nothing
        // is sent while the libraries are unloaded.
        assertTrue(toJs.isEmpty());

        MSDKPIXInit.jsDidLoadExtJavaLib();
        // Loading is marked done first, and executeCallbacks then flushes the queued messages in
        // replay order.
        MSDKPIXInit.executeCallbacks();
        // Each message is a JSON envelope whose "data" field is itself a JSON string, so it is
        // parsed twice.
        JSONObject first = new JSONObject(new JSONObject(toJs.get(0)).getString("data"));
        assertEquals("msdkpix-sensitive", new JSONObject(toJs.get(0)).getString("module"));
        assertEquals("{\"couldCollect\":true}", first.getString("message"));
        List<String> lifecycle = new ArrayList<>();
        for (String msg : toJs.subList(1, toJs.size())) {
            JSONObject json = new JSONObject(msg);
            assertEquals("android-lifecycle", json.getString("module"));
            lifecycle.add(new JSONObject(json.getString("data")).getString("methodID"));
        }
        // The first replayed lifecycle message carries method ID "1", and "12" appears somewhere
        // after it.
        assertEquals("1", lifecycle.get(0));
        assertTrue(lifecycle.contains("12"));

        int sent = toJs.size();
        MSDKSensitive.setSensitiveInfo("{\"Imei\":\"1\"}");
        // After loading, a sensitive update produces exactly one new message with no replay.
        assertEquals(sent + 1, toJs.size());
        MSDKWare.set("sensitive_could_collect", "true");
        // The cache mixes a boolean true with the string "false".
        MSDKWare.set("sensitive_collect_cache", "{\"Imei\":true,\"Apn\":\"false\",\"Other\":true}");
        assertTrue(MSDKSensitiveHelper.getCouldCollectSensitiveInfo());
        assertEquals("true", MSDKSensitiveHelper.getCollectSensitiveInfo("Imei"));
        // An empty key returns the whole cache with every value as a string, and the expected
        // result holds only Imei and Apn.
        assertEquals("{\"Imei\":\"true\",\"Apn\":\"false\"}", MSDKSensitiveHelper.getCollectSensitiveInfo(""));
        // A key absent from the cache gives an empty string.
        assertEquals("", MSDKSensitiveHelper.getCollectSensitiveInfo("Missing"));
    }
}
