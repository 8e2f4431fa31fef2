/*
 * Checks that MSDKHttpDNS.resolve sends lookups to a local HTTP DNS server once an activity is
 * registered with MSDKPlatform. The server's URL is put into the shadowed remote config, and the
 * teardown releases the activity so later tests start without one.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.tencent.gcloud.httpdns.core.config.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import httpdns.HttpDnsServer;
import httpdns.ShadowGCloudCoreRemoteConfigProvider;

@RunWith(RobolectricTestRunner.class)
public class MSDKHttpDNSTest {
    @After
    public void tearDown() {
        MSDKPlatform.releaseActivity();
    }

    @Test
    public void namesResolveThroughTheHttpDnsServerOnceInitialised() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.registerMSDKLifeCycle(activity);
        // Try-with-resources closes the server even when an assertion fails.
        try (HttpDnsServer server = new HttpDnsServer(60)) {
            ShadowGCloudCoreRemoteConfigProvider.config.put(ConfigManager.KEY_DNS_SERVER, server.url());
            assertTrue(MSDKHttpDNS.resolve("s", "localhost").startsWith("127.0.0.1"));
            // One lookup must cost exactly one request to the server.
            assertEquals(1, server.requests.size());
            // An unresolvable name still returns a semicolon-separated answer, whose first field
            // is "0".
            assertEquals("0", MSDKHttpDNS.resolve("s", "nosuch.invalid").split(";")[0]);
        }
    }
}
