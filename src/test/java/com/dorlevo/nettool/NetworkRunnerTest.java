/*
 * Robolectric tests for the NetworkRunner singleton. Start must come before Ping or Tracert, and
 * an accepted task call returns the tag it was given. Results arrive asynchronously, are captured
 * by ShadowNetworkRunner, and are waited for by tag for up to 20 seconds. Stop in the @After
 * method returns the runner to its refusing state before the next test.
 */
package com.dorlevo.nettool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nettool.ShadowNetworkRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkRunnerTest {
    @After
    public void stop() {
        NetworkRunner.Instance.Stop();
    }

    @Test
    public void pingOfLoopbackReachesTheEngineWithItsTag() throws Exception {
        NetworkRunner.Instance.Start();
        // Acceptance returns the tag 5. With trailing arguments 2 and 2, the test expects two
        // packets sent and two received.
        assertEquals(5, NetworkRunner.Instance.Ping(5, "127.0.0.1", 0, 2, 2));
        ShadowNetworkRunner.Ping ping = ShadowNetworkRunner.awaitPing(5, 20_000);
        assertNotNull(ping);
        assertEquals(0, ping.errCode);
        assertEquals(2, ping.sendCnt);
        assertEquals(2, ping.recvCnt);
        // Only min <= avg <= max is checked, because real loopback times vary from run to run.
        assertTrue(ping.avgUs >= ping.minUs && ping.maxUs >= ping.avgUs);
        assertEquals("127.0.0.1", ping.ip);
    }

    @Test
    public void unresolvableNameTakesTheEmptyOutputPath() throws Exception {
        NetworkRunner.Instance.Start();
        NetworkRunner.Instance.Ping(6, "no-such-host.invalid", 0, 1, 1);
        ShadowNetworkRunner.Ping ping = ShadowNetworkRunner.awaitPing(6, 20_000);
        assertNotNull(ping);
        // An unresolvable name is expected to give error code 6 and no replies, while the name is
        // still reported as ip.
        assertEquals(6, ping.errCode);
        assertEquals(0, ping.recvCnt);
        assertEquals("no-such-host.invalid", ping.ip);
    }

    @Test
    public void tracertOfLoopbackEndsAtTheFirstHop() throws Exception {
        NetworkRunner.Instance.Start();
        assertEquals(8, NetworkRunner.Instance.Tracert(8, "127.0.0.1", 0, 1, 5, 1));
        ShadowNetworkRunner.Tracert trace = ShadowNetworkRunner.awaitTracert(8, 20_000);
        assertNotNull(trace);
        assertEquals(0, trace.errCode);
        assertEquals(1, trace.hops.size());
        assertTrue(trace.hops.get(0), trace.hops.get(0).startsWith("1_127.0.0.1_"));
    }

    @Test
    public void tasksAreRefusedBeforeStartAndAfterStop() {
        // -1 means refused. This holds before Start and again after Stop, for both task types.
        assertEquals(-1, NetworkRunner.Instance.Ping(1, "127.0.0.1", 0, 1, 1));
        assertEquals(-1, NetworkRunner.Instance.Tracert(1, "127.0.0.1", 0, 1, 1, 1));
        NetworkRunner.Instance.Start();
        NetworkRunner.Instance.Stop();
        assertEquals(-1, NetworkRunner.Instance.Ping(1, "127.0.0.1", 0, 1, 1));
        assertEquals(-1, NetworkRunner.Instance.Tracert(1, "127.0.0.1", 0, 1, 1, 1));
    }
}
