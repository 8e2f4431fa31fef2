/*
 * Checks that setTag, addLocalNotification and deleteAccount for channel Test reach the Test push
 * plugin in call order once the main looper has run.
 */
package com.syrotro.gcloud.msdk.api.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrotro.gcloud.msdk.TestPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MSDKPluginPushTest {
    @Test
    public void callsReachTheChannelPlugin() throws Exception {
        TestPlugins.calls.clear();
        MSDKPluginPush.setTag("Test", "t", "s1");
        MSDKPluginPush.addLocalNotification("Test", "{\"seqID\":\"n\"}", "s2");
        MSDKPluginPush.deleteAccount("Test", "a", "s3");
        shadowOf(Looper.getMainLooper()).idle();
        // For the notification, the seqID n is read from the JSON and recorded before s2.
        assertEquals(Arrays.asList("setTag t s1", "addLocalNotification n s2", "deleteAccount a s3"), TestPlugins.calls);
    }
}
