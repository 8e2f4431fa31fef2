/*
 * Runs the local monitors against loopback: the latency monitor, started and stopped by
 * localMonitor ping commands, then the UDP monitor and the ping monitor. Callbacks collect in
 * Enq.Callback's message list and are matched by regex against each monitor's output format.
 * tearDown stops NetLatencyMonitor, UdpMonitor and the manager's local monitor, so a monitor left
 * running cannot post into the next test.
 */
package com.belmeno.tgpatask.transceivertool.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belmeno.tgpatask.Enq;
import com.belmeno.tgpatask.TransceiverManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import belmeno.ProbeServers;
import belmeno.ShadowRealSleepSystemClock;

/** The local monitors: latency (UDP/ICMP), UDP rounds, and the ping monitor with QoS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealSleepSystemClock.class)
public class MonitorsTest {
    private final TransceiverManager manager = TransceiverManager.getInstance();
    private final Enq.Callback cb = new Enq.Callback();

    @Before
    public void setUp() throws Exception {
        Enq.reset();
        Enq.init(Enq.CFG);
    }

    @After
    public void tearDown() {
        NetLatencyMonitor.getInstance().stop();
        UdpMonitor.getInstance().stop();
        manager.stopLocalMonitor();
    }

    /**
     * Builds a localMonitor ping command with freq 200, size 32 and a semicolon-separated target
     * list, where a target may carry :port.
     */
    private String latency(String action, String ipList) throws Exception {
        return Enq.command("localMonitor", "ping", action, new JSONObject().put("freq", 200).put("size", 32).put("ipList", ipList));
    }

    @Test
    public void theLatencyMonitorReportsEachTargetAndStaysAliveAfterAQuickRestart() throws Exception {
        try (ProbeServers.UdpResponder udp = new ProbeServers.UdpResponder(0)) {
            // One target has a responder; the other is port 7 on loopback. A round is recognised
            // by two numbers in brackets, such as "[3, 5]".
            String targets = "127.0.0.1:" + udp.port() + ";127.0.0.1:7";
            manager.localTaskApi(latency("start", targets), cb);
            Enq.await(() -> cb.messages.stream().anyMatch(m -> m.matches("\\[[0-9]+, [0-9]+\\]")), 10_000);
            assertTrue(cb.messages.toString(), cb.messages.stream().anyMatch(m -> m.matches("\\[[0-9]+, [0-9]+\\]")));
            // Stop and then start at once; the sleep and clear drop rounds from before the
            // restart, and two new rounds show the monitor still runs.
            manager.localTaskApi(latency("stop", ""), cb);
            manager.localTaskApi(latency("start", targets), cb);
            Thread.sleep(400);
            cb.messages.clear();
            Enq.await(() -> cb.messages.size() >= 2, 10_000);
            assertTrue("no rounds after the restart", cb.messages.size() >= 2);
            manager.localTaskApi(latency("stop", ""), cb);
            // After stop, 500 ms lets rounds already in flight land; the next 600 ms must bring no
            // message.
            Thread.sleep(500);
            cb.messages.clear();
            Thread.sleep(600);
            assertEquals(0, cb.messages.size());
        }
    }

    @Test
    public void moreThanFiveTargetsAreRefused() throws Exception {
        // Six targets exceed the limit of five and are answered with code -1.
        manager.localTaskApi(latency("start", "127.0.0.1;127.0.0.2;127.0.0.3;127.0.0.4;127.0.0.5;127.0.0.6"), cb);
        assertNotNull(cb.await(m -> Enq.Callback.api(m) != null && Enq.Callback.api(m).optInt("code") == -1, 2000));
    }

    @Test
    public void theUdpMonitorReadsTheAddressTheServerSaw() throws Exception {
        try (ProbeServers.UdpResponder udp = new ProbeServers.UdpResponder(0)) {
            manager.localTaskApi(Enq.command("localMonitor", "udp", "start", new JSONObject().put("host", "127.0.0.1")
                    .put("port", udp.port()).put("content", "hi").put("count", 2).put("freq", 200)), cb);
            JSONObject data = Enq.Callback.api(cb.await(m -> Enq.Callback.api(m) != null
                    && Enq.Callback.api(m).has("data"), 5000)).getJSONObject("data");
            // local_ip is the source address the responder saw, loopback here, and send_pkg equals
            // the count of 2.
            assertEquals("127.0.0.1", data.getString("local_ip"));
            assertEquals("2", data.getString("send_pkg"));
        }
    }

    @Test
    public void thePingMonitorCallsBackEachRoundAndReports() throws Exception {
        assertEquals(0, manager.startLocalMonitor("127.0.0.1", "ext-1", cb));
        // Ping monitor callbacks are a number with three decimals and a trailing semicolon, such
        // as "0.123;".
        Enq.await(() -> cb.messages.stream().anyMatch(m -> m.matches("[0-9]+\\.[0-9]{3};")), 10_000);
        assertTrue(cb.messages.toString(), cb.messages.stream().anyMatch(m -> m.matches("[0-9]+\\.[0-9]{3};")));
        assertNotNull(Enq.awaitReport("ENQ_pingMonitor", m -> "ext-1".equals(m.get("extendData")), 3000));
        // The first stop returns 0; a second stop with nothing running returns 103.
        assertEquals(0, manager.stopLocalMonitor());
        assertEquals(103, manager.stopLocalMonitor());
    }

    @Test
    public void aPingMonitorWithADurationStopsByItself() throws Exception {
        // A separate PingMonitor, not the manager's, started with 1 and 200; after 3 seconds it
        // must have stopped by itself, so 800 ms more bring no messages.
        PingMonitor monitor = new PingMonitor();
        assertEquals(0, monitor.startMonitor("127.0.0.1", 1, 200, "", cb));
        Thread.sleep(3000);
        cb.messages.clear();
        Thread.sleep(800);
        assertEquals(0, cb.messages.size());
        monitor.stopMonitor();
    }
}
