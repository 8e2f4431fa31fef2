/*
 * Traces the route to a host by pinging it with TTL 1, 2, 3 and so on, and reports the hop list
 * through NetworkRunner.onTracert. Each hop is recorded as "hop_address_rtt". The loop stops at
 * the target's own reply, on interruption, or after trace_maxhops hops.
 */
package com.dorlevo.nettool;

import android.util.Log;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class NetworkRunnerTracert implements Runnable {
    protected static final String TAG = "NetTool";

    private int trace_tag = -1;
    private String trace_ip;
    /**
     * These defaults apply when the constructor gets 0 or less: up to 30 hops, 2 probes per hop
     * and a 1 s deadline.
     */
    private int trace_maxhops = 30;
    private int trace_ping_count = 2;
    private int trace_ping_timeout = 1;
    private int trace_ping_pkgsize = 56;

    public NetworkRunnerTracert(
            int trace_tag, String trace_ip, int port,
            int ping_timeout, int trace_maxhops, int ping_count) {
        Log.i(TAG, "Add Tracert task, [" + trace_tag + "] IP:" + trace_ip +
                ", maxhops:" + trace_maxhops + ", cnt:" + ping_count
                + ", timeout:" + ping_timeout + ".");
        this.trace_tag = trace_tag;
        this.trace_ip = trace_ip;
        if (ping_count > 0) this.trace_ping_count = ping_count;
        if (ping_timeout > 0) this.trace_ping_timeout = ping_timeout;
        if (trace_maxhops > 0) this.trace_maxhops = trace_maxhops;
    }

    @Override
    public void run() {
        ArrayList<String> hopList = new ArrayList<>();

        // Get remote ip by hostname //
        try {
            InetAddress address = InetAddress.getByName(trace_ip);
            trace_ip = address.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        boolean isInterrupt = false;
        boolean isOK = false;

        // i runs from 1 to trace_maxhops inclusive and is passed as the ttl, so runPing adds "-t
        // i".
        for (int i = 1; i < trace_maxhops + 1; i++) {
            String pingOut = null;
            try {
                pingOut = NetworkPingHelper.runPing(
                        trace_ip, trace_ping_timeout, trace_ping_count, trace_ping_pkgsize, i);
            } catch (InterruptedIOException ex) {
                isInterrupt = true;
            }
            if (isInterrupt) break;

            NetworkPingResult result = NetworkPingHelper.parseRttPingResult(pingOut);
            if (result.RemoteIP == null || result.RemoteIP.length() == 0) {
                hopList.add(String.format("%d_%s_%d", i, "0.0.0.0", -1));
            } else if (result.RemoteIP.compareTo(trace_ip) == 0) {
                hopList.add(String.format("%d_%s_%d", i, result.RemoteIP, result.RttUS));
                isOK = true;
                break;
            } else {
                pingOut = null;
                try {
                    // The address seen at this hop is pinged once more, without a TTL limit, to
                    // get its round-trip time in microseconds for the entry.
                    pingOut = NetworkPingHelper.runPing(
                            result.RemoteIP, trace_ping_timeout, 1, trace_ping_pkgsize, 0);
                } catch (InterruptedIOException ex) {
                    isInterrupt = true;
                }
                if (isInterrupt) break;

                NetworkPingResult retRtt = NetworkPingHelper.parseRttPingResult(pingOut);
                hopList.add(String.format("%d_%s_%d", i, result.RemoteIP, retRtt.RttUS));
            }
        }

        // Codes: 7 when interrupted, 0 when the target answered, and 16 when all hops ran without
        // reaching it. The hop list gathered so far is sent in each case.
        if (isInterrupt) {
            doNotify(trace_tag, 7, trace_ip, hopList);
        } else if (isOK) {
            doNotify(trace_tag, 0, trace_ip, hopList);
        } else {
            doNotify(trace_tag, 16, trace_ip, hopList);
        }
    }

    private void doNotify(int tag, int errCode, String IP, ArrayList<String> list) {
        NetworkRunner.Instance.onTracert(tag, errCode, IP, list);
    }
}
