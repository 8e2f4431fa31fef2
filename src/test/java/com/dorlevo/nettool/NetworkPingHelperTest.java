/*
 * Robolectric tests for turning ping command output into a NetworkPingResult. Reply lines give the
 * TTL, and the summary and rtt lines give the counts and times in microseconds. Bad input gives a
 * return code. parseRttPingResult is checked on its own for choosing the responder address and its
 * round-trip time.
 */
package com.dorlevo.nettool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkPingHelperTest {
    @Test
    public void summaryAndRttLinesGiveCountsAndMicroseconds() {
        NetworkPingResult r = NetworkPingHelper.parsePingResult(
                "64 bytes from 10.0.0.1: icmp_seq=1 ttl=57 time=1.50 ms\n"
                        + "64 bytes from 10.0.0.1: icmp_seq=2 ttl=99 time=4.00 ms\n"
                        + "5 packets transmitted, 4 received, 20% packet loss, time 804ms\n"
                        + "rtt min/avg/max/mdev = 1.5/2.5/4.0/0.25 ms\n");
        assertEquals(NetworkPingHelper.KHelper_RetCode_Success, r.PingRet);
        // The TTL comes from the first reply (57), not the second (99).
        assertEquals(57, r.PingTTL);
        assertEquals(5, r.SendCnt);
        assertEquals(4, r.RecvCnt);
        // Milliseconds become microseconds. "time 804ms" gives 804000, and the rtt values
        // 1.5/2.5/4.0/0.25 ms give 1500, 2500, 4000 and 250.
        assertEquals(804000, r.PingUS);
        assertEquals(1500, r.MinUS);
        assertEquals(2500, r.AvgUS);
        assertEquals(4000, r.MaxUS);
        assertEquals(250, r.DevUS);
    }

    @Test
    public void emptyOrUnreadableOutputGivesItsErrorCode() {
        // Empty text is a parameter error, and a summary line with no numbers is a regex error. A
        // null input to the rtt parser is also a parameter error.
        assertEquals(NetworkPingHelper.KHelper_RetCode_ParamError, NetworkPingHelper.parsePingResult("").PingRet);
        assertEquals(NetworkPingHelper.KHelper_RetCode_RegexError,
                NetworkPingHelper.parsePingResult("packets transmitted, none received\n").PingRet);
        assertEquals(NetworkPingHelper.KHelper_RetCode_ParamError, NetworkPingHelper.parseRttPingResult(null).PingRet);
    }

    @Test
    public void rttParseTakesTheLastResponder() {
        NetworkPingResult hop = NetworkPingHelper.parseRttPingResult(
                "From 192.168.1.1: icmp_seq=1 Time to live exceeded\n");
        // A time-exceeded line gives the hop's address but no time, so RttUS stays 0.
        assertEquals("192.168.1.1", hop.RemoteIP);
        assertEquals(0, hop.RttUS);

        NetworkPingResult reply = NetworkPingHelper.parseRttPingResult(
                "From 192.168.1.1: icmp_seq=1 Time to live exceeded\n"
                        + "64 bytes from 10.0.0.9: icmp_seq=2 ttl=60 time=2.25 ms\n");
        // When both lines are present the later reply wins: its address, and 2.25 ms read as 2250.
        assertEquals("10.0.0.9", reply.RemoteIP);
        assertEquals(2250, reply.RttUS);

        // A header line alone names no responder, so RemoteIP stays null.
        assertNull(NetworkPingHelper.parseRttPingResult("PING 10.0.0.9 56(84) bytes of data.\n").RemoteIP);
    }
}
