/*
 * Follows log lines into each sink: the native log shadow ShadowLogJni, the UnityPlayer message
 * list, and logcat through ShadowLog. Native lines are stored as priority:[tag]message, which lets
 * the tests check both how priorities are mapped and how long text is split.
 */
package com.tencent.gcloud.httpdns.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.tencent.gcloud.httpdns.HttpDnsService;
import com.tencent.gcloud.httpdns.base.log.DnsLog;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import httpdns.ShadowLogJni;

@RunWith(RobolectricTestRunner.class)
public class GCloudLogNodeTest {
    @Test
    public void testLogsReachTheEngineTheCoreLogAndLogcat() {
        // Constructed only for its side effects; the test then expects DnsLog output in all three
        // sinks.
        new HttpDnsService();
        DnsLog.d("[Test]hi");
        assertTrue(ShadowLogJni.lines.contains("0:[HttpDns][Test]hi"));
        // The leading [Test] tag of the message becomes the method name OnTestLog and is stripped
        // from the text sent to the callback object.
        assertTrue(UnityPlayer.messages.stream().anyMatch(m ->
                Arrays.equals(m, new String[]{"HTTPDNSCallbackGameObj", "OnTestLog", "hi"})));
        assertTrue(ShadowLog.getLogsForTag("HttpDns").stream().anyMatch(l -> l.msg.equals("[Test]hi")));
    }

    @Test
    public void longMessagesAreSplitAndPrioritiesMapped() {
        // The 9000 characters produce three native lines. The third holds exactly the last 1000
        // characters, so the first two carry 8000 between them.
        char[] text = new char[9000];
        Arrays.fill(text, 'a');
        int before = ShadowLogJni.lines.size();
        new GCloudLogNode().println(Log.ERROR, "T", new String(text), null);
        assertEquals(3, ShadowLogJni.lines.size() - before);
        // Log.ERROR is expected as 4 in the native sink, while DnsLog.d in the other test shows up
        // as 0.
        assertEquals("4:[T]" + new String(text, 0, 1000), ShadowLogJni.lines.get(before + 2));

        // Log.ASSERT is dropped, so the line count stays at three.
        new GCloudLogNode().println(Log.ASSERT, "T", "dropped", null);
        assertEquals(3, ShadowLogJni.lines.size() - before);
    }
}
