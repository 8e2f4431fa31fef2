/*
 * Pings one host on the worker thread and reports the outcome, with the task's tag, through
 * NetworkRunner.onPing. It resolves the host name, runs the ping with the stored options, parses
 * the output and turns the helper's status into the error code it passes on.
 */
package com.dorlevo.nettool;

import android.util.Log;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkRunnerPing implements Runnable {
    protected static final String TAG = "NetTool";
    private String ping_ip;
    /**
     * These defaults apply when the constructor gets a count or timeout of 0 or less; the payload
     * size is always 56 bytes.
     */
    private int ping_count = 10;
    private int ping_timeout = 10;
    private int ping_pkgsize = 56;
    private int ping_tag = -1;

    public NetworkRunnerPing(int ping_tag, String ping_ip, int port, int ping_timeout, int count) {
        Log.i(TAG, "Add Ping task, [" + ping_tag + "] IP:" + ping_ip + ", timeout:" + ping_timeout + ", cnt:" + count + ".");
        this.ping_tag = ping_tag;
        this.ping_ip = ping_ip;
        if (count > 0) this.ping_count = count;
        if (ping_timeout > 0) this.ping_timeout = ping_timeout;
    }

    @Override
    public void run() {
        // Get remote ip by hostname //
        try {
            // On a failed lookup, ping_ip is left as given and the ping runs with that name.
            InetAddress address = InetAddress.getByName(ping_ip);
            ping_ip = address.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        // Ping //
        String pingOut = null;
        int pingRet = 0;
        try {
            pingOut = NetworkPingHelper.runPing(
                    ping_ip,
                    ping_timeout,
                    ping_count,
                    ping_pkgsize, 0);
        } catch (InterruptedIOException ex) {
            // Interruption skips parsing and is reported as 7, with all counts 0.
            pingRet = 7;
        }
        Log.i(TAG, "[" + pingRet + "]" + pingOut);

        // Parse ping result //
        if (pingRet != 0) {
            doNotify(ping_tag, pingRet, 0, 0,
                    0, 0, 0, ping_ip);
        } else {
            // Empty output maps to 6, and runCMD also returns empty output when the process cannot
            // be started. RegexError or ParseException maps to 14, and the counts and times are
            // still passed on.
            NetworkPingResult result = NetworkPingHelper.parsePingResult(pingOut);
            int PingResult;
            if (result.PingRet == NetworkPingHelper.KHelper_RetCode_Success) {
                PingResult = 0;
            } else if (result.PingRet == NetworkPingHelper.KHelper_RetCode_ParamError) {
                PingResult = 6;
            } else {
                PingResult = 14;
            }
            doNotify(ping_tag, PingResult, result.SendCnt, result.RecvCnt,
                    result.MinUS, result.MaxUS, result.AvgUS, ping_ip);
        }
    }

    private void doNotify(int tag, int errCode, int SendCnt, int RecvCnt,
                          int MinUS, int MaxUS, int AvgUS, String IP) {
        NetworkRunner.Instance.onPing(tag, errCode, SendCnt, RecvCnt,
                MinUS, MaxUS, AvgUS, IP);
    }
}
