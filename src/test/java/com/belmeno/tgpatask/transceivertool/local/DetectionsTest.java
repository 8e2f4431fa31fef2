/*
 * Drives the manager's delay, loss and bandwidth detections and its IP info query against loopback
 * servers from ProbeServers. Results come back through one NetworkInfoCallback whose two methods
 * push into bounded queues that the tests poll with timeouts. Report events are awaited through
 * Enq. Before each test, setUp resets Enq, clears NetworkInfo's ICMP and loss-detect flags and
 * initialises with the standard config.
 */
package com.belmeno.tgpatask.transceivertool.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belmeno.tgpatask.Enq;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.json.NetworkInfoParam;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import belmeno.ProbeServers;
import belmeno.ShadowRealSleepSystemClock;

/** Delay, loss and bandwidth detection, and the IP info query. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealSleepSystemClock.class)
public class DetectionsTest {
    private final TransceiverManager manager = TransceiverManager.getInstance();
    /**
     * Each queue holds 4 items; add throws if a callback fires more often than that without being
     * polled.
     */
    private final BlockingQueue<ArrayList<NetworkInfo>> delays = new ArrayBlockingQueue<>(4);
    private final BlockingQueue<String> bandwidths = new ArrayBlockingQueue<>(4);
    private final NetworkInfoCallback callback = new NetworkInfoCallback() {
        @Override
        public void notifyDelayInfo(ArrayList<NetworkInfo> list) {
            delays.add(list);
        }

        @Override
        public void notifyBandwidth(String json) {
            bandwidths.add(json);
        }
    };

    @Before
    public void setUp() throws Exception {
        Enq.reset();
        // These flags are static, so they are set again before init in every test rather than
        // carried over from an earlier one.
        NetworkInfo.icmpAvailable = false;
        NetworkInfo.lossDetectAvailable = false;
        Enq.init(Enq.CFG);
    }

    /**
     * Builds a valid parameter set for one IP: the given count of probes, size 32, waittime 3000,
     * socket timeout 200, duration 500 and session s1.
     */
    private static NetworkInfoParam param(String ip, int count) {
        ArrayList<String> ips = new ArrayList<>();
        ips.add(ip);
        return new NetworkInfoParam.Builder().ips(ips).count(count).size(32).waittime(3000).sotimeout(200)
                .duration(500).localSessionId("s1").build();
    }

    @Test
    public void delayIsProbedOverUdpOnTheDelayPortWhenNoIpsAreGivenTheRttDomainIsUsed() throws Exception {
        // The parameters below carry no ips, so the probe target comes from rttDomain, set here to
        // loopback.
        manager.rttDomain = "127.0.0.1";
        try (ProbeServers.UdpResponder server = new ProbeServers.UdpResponder(ProbeServers.DELAY_PORT)) {
            assertEquals(0, manager.detectNetDelayInfo(new NetworkInfoParam.Builder().count(3).waittime(3000).build(), callback));
            ArrayList<NetworkInfo> list = delays.poll(10, TimeUnit.SECONDS);
            assertEquals("127.0.0.1", list.get(0).getRealIp());
            // The responder must have seen exactly the three datagrams asked for, and the detail
            // string must not contain -1; the assertion message shows the detail when it fails.
            assertEquals(3, server.received.get());
            assertFalse(list.get(0).generateDetail(), list.get(0).generateDetail().contains("-1"));
        }
        assertNotNull(Enq.awaitReport("ENQ_detect", m -> "udp".equals(m.get("method")), 5000));
    }

    @Test
    public void aDetectionPastItsWaittimeCallsBackOnce() throws Exception {
        // Binds the delay port on loopback without ever answering, so all 20 probes go unanswered
        // and the detection runs past its 2000 waittime.
        try (java.net.DatagramSocket silent = new java.net.DatagramSocket(ProbeServers.DELAY_PORT, java.net.InetAddress.getLoopbackAddress())) {
            assertEquals(0, manager.detectNetDelayInfo(new NetworkInfoParam.Builder().ips(param("127.0.0.1", 1).getIps())
                    .count(20).size(32).waittime(2000).sotimeout(200).localSessionId("late").build(), callback));
            assertNotNull(delays.poll(10, TimeUnit.SECONDS));
            assertNotNull(Enq.awaitReport("ENQ_detect", m -> "late".equals(m.get("event_id")), 5000));
            // After the one callback and the report, the queue is still empty, so running late
            // gave no second callback.
            assertEquals(0, delays.size());
        }
    }

    @Test
    public void delayAndLossGoThroughTheNativePing() throws Exception {
        assertEquals(0, manager.detectDelayAndPkgLossInfo(param("127.0.0.1", 3), callback));
        NetworkInfo info = delays.poll(10, TimeUnit.SECONDS).get(0);
        // Loopback drops nothing, so the average loss must be exactly 0.
        assertEquals(0f, info.getAvgLoss(), 0f);
    }

    @Test
    public void bandwidthIsMeasuredOnTheDownloadServer() throws Exception {
        try (ProbeServers.DownloadServer server = new ProbeServers.DownloadServer(ProbeServers.BANDWIDTH_PORT)) {
            assertEquals(0, manager.detectBandwidthInfo(param("127.0.0.1", 1), callback));
            JSONObject result = new JSONObject(bandwidths.poll(10, TimeUnit.SECONDS));
            assertTrue(result.getBoolean("result"));
            // The JSON is the assertion message, so a zero bandwidth failure shows the whole
            // result.
            assertTrue(result.toString(), result.getJSONObject("data").getDouble("bandwidth") > 0);
        }
    }

    @Test
    public void outOfRangeParamsAreRefused() {
        // One set of parameters has no ips at all and the other a size of 8; each is refused with
        // 101.
        NetworkInfoParam noIps = new NetworkInfoParam.Builder().build();
        assertEquals(101, manager.detectDelayAndPkgLossInfo(noIps, callback));
        assertEquals(101, manager.detectBandwidthInfo(noIps, callback));
        assertEquals(101, manager.detectNetDelayInfo(new NetworkInfoParam.Builder().ips(param("127.0.0.1", 1).getIps())
                .size(8).build(), callback));
    }

    @Test
    public void theIpInfoQueryPassesOnTheServersAnswer() throws Exception {
        Enq.Callback cb = new Enq.Callback();
        manager.queryIpInfo("127.0.0.1", cb);
        // The answer arrives as a message holding ipInfo, whose data field is itself a JSON string
        // that is parsed again.
        JSONObject info = cb.await(m -> m.has("ipInfo"), 5000).getJSONObject("ipInfo");
        assertEquals(0, info.getInt("code"));
        assertEquals("loopback", new JSONObject(info.getString("data")).getString("isp"));
    }
}
