/*
 * Checks that isBackendSupported and needOpenid2Uid answer at once, while share and queryFriends
 * are recorded by the Test plugin and read after the main looper has run.
 */
package com.syrotro.gcloud.msdk.api.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrotro.gcloud.msdk.TestPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MSDKPluginFriendTest {
    @Test
    public void answersComeBackDirectlyAndSharesGoOnTheMainThread() throws Exception {
        TestPlugins.calls.clear();
        assertTrue(MSDKPluginFriend.isBackendSupported("Test", 1, 2, "p"));
        assertFalse(MSDKPluginFriend.needOpenid2Uid("Test", 3, "{\"seqID\":\"s\"}", "p"));
        // The record shows "p" where "other" was passed, next to the seqID read from the JSON.
        MSDKPluginFriend.share("Test", "{\"seqID\":\"s1\"}", "other", 0);
        MSDKPluginFriend.queryFriends("Test", "open", 1, 0, false, "p", "ext");
        shadowOf(Looper.getMainLooper()).idle();
        // The two direct queries leave no record.
        assertEquals(Arrays.asList("share s1 p 0", "queryFriends open 1 ext"), TestPlugins.calls);
    }
}
