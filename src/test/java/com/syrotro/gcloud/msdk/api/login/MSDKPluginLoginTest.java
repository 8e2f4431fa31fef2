/*
 * Checks that login, autoLogin and logout for channel Test are queued for the main thread and
 * reach the Test login plugin in order, and that a channel without a plugin class fails.
 */
package com.syrotro.gcloud.msdk.api.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrotro.gcloud.msdk.TestPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MSDKPluginLoginTest {
    @Test
    public void callsReachTheChannelPluginOnTheMainThread() throws Exception {
        TestPlugins.calls.clear();
        MSDKPluginLogin.login("Test", "{\"seqID\":\"s1\"}");
        MSDKPluginLogin.autoLogin("Test", "{\"seqID\":\"s2\"}");
        MSDKPluginLogin.logout("Test", "{\"seqID\":\"s3\"}");
        // Nothing is recorded until the main looper runs, so the calls are posted rather than made
        // directly.
        assertTrue(TestPlugins.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("login s1 created with s1", "autoLogin s2", "logout s3"), TestPlugins.calls);
        try {
            MSDKPluginLogin.login("Missing", "{\"seqID\":\"s4\"}");
            throw new AssertionError("a channel without a plugin must fail");
        } catch (ClassNotFoundException expected) {
            // The class looked up is the channel name plus "Login" in the pelronix.login package.
            assertTrue(expected.getMessage().endsWith("pelronix.login.MissingLogin"));
        }
    }
}
