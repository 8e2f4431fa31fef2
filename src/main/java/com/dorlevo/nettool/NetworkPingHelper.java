/*
 * Builds and runs the system ping command and turns its text output into a NetworkPingResult.
 * runPing assembles the command line and hands it to runCMD, which runs the process and returns
 * its standard output with a newline after each line. parsePingResult reads the reply TTL, packet
 * counts and round-trip statistics of a normal ping. parseRttPingResult reads the replying address
 * and one round-trip time, as a trace needs for each hop. The parsers report problems through the
 * KHelper_RetCode values in PingRet instead of throwing.
 */
package com.dorlevo.nettool;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkPingHelper {
    /**
     * Codes stored in NetworkPingResult.PingRet: ParamError for null or empty output, RegexError
     * when a recognised line fails its pattern, ParseException when parsing throws.
     */
    public static final int KHelper_RetCode_Success = 0;
    public static final int KHelper_RetCode_ParamError = 1;
    public static final int KHelper_RetCode_RegexError = 2;
    public static final int KHelper_RetCode_ParseException = 3;

    /**
     * Runtime.exec(String) splits the command on whitespace, so no argument may contain spaces.
     * Only standard output is read. An InterruptedIOException is rethrown so callers can report
     * interruption; any other failure is printed, and the output gathered so far, possibly an
     * empty string, is returned. The finally block closes the reader and destroys the process on
     * every path.
     */
    public static String runCMD(String cmd) throws InterruptedIOException {
        StringBuilder builder = new StringBuilder();
        Process process = null;
        BufferedReader buf = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str;
            while ((str = buf.readLine()) != null) {
                builder.append(str);
                builder.append("\n");
            }
        } catch (InterruptedIOException e) {
            throw e;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException ignored) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return builder.toString();
    }

    public static String runPing(String ip, int timeout, int count, int size, int ttl) throws InterruptedIOException {
        ArrayList<String> params = new ArrayList<String>();

        // ping6 option //
        if (ip.contains(":")) {
            params.add("ping6");
        } else {
            params.add("ping");
        }
        params.add("-c");
        params.add(String.valueOf(count));
        params.add("-s");
        params.add(String.valueOf(size));
        params.add("-i");
        params.add("0.2");
        params.add("-w");
        params.add(String.valueOf(timeout));

        // Set hops count for tracert option if ttl > 0
        if (ttl > 0) {
            params.add("-t");
            params.add(String.valueOf(ttl));
        }

        // Final ip //
        params.add(ip);

        // run ping command
        String cmd = TextUtils.join(" ", params);
        return runCMD(cmd);
    }

    /**
     * Each output line is matched on its own by keywords, so line order matters only in that the
     * TTL comes from the first reply line. A failed pattern sets RegexError but parsing continues;
     * an exception stops the loop and sets ParseException.
     */
    public static NetworkPingResult parsePingResult(String pingout) {
        //Param//
        NetworkPingResult info = new NetworkPingResult();
        if (pingout == null || pingout.length() <= 0) {
            info.PingRet = KHelper_RetCode_ParamError;
            return info;
        }

        //Parse//
        try {
            String[] pingList = pingout.split("\n");
            for (String pingitem : pingList) {
                Log.d("NetTool", "[Ping] " + pingitem);
                String regstr;
                Pattern pattern;
                Matcher matcher;
                if (pingitem.contains("bytes from") && pingitem.contains("icmp_seq=") &&
                        pingitem.contains("ttl=") && pingitem.contains("time=")) {
                    // Runs only while PingTTL is still 0, so the first reply that yields a TTL
                    // keeps it.
                    if (info.PingTTL == 0) {
                        regstr = ".* bytes from.*ttl=(\\d+)";
                        pattern = Pattern.compile(regstr);
                        matcher = pattern.matcher(pingitem);
                        if (matcher.find() && matcher.groupCount() >= 1) {
                            info.PingTTL = Integer.parseInt(matcher.group(1));
                        } else {
                            Log.e("NetTool", "get ttl failed!");
                        }
                    }
                } else if (pingitem.contains("packets transmitted")) {
                    // For "4 packets transmitted, 3 received, 25% packet loss, time 3004ms" this
                    // gives SendCnt 4 and RecvCnt 3. The time pattern below then gives PingUS 3004
                    // * 1000 = 3004000.
                    regstr = "(\\d+).*transmitted.*?(\\d+).*received";
                    pattern = Pattern.compile(regstr);
                    matcher = pattern.matcher(pingitem);
                    if (matcher.find() && matcher.groupCount() >= 2) {
                        info.SendCnt = Integer.parseInt(matcher.group(1));
                        info.RecvCnt = Integer.parseInt(matcher.group(2));
                    } else {
                        Log.e("NetTool", "get transmitted failed!");
                        info.PingRet = KHelper_RetCode_RegexError;
                    }
                    regstr = "time.*?(\\d+)ms";
                    pattern = Pattern.compile(regstr);
                    matcher = pattern.matcher(pingitem);
                    if (matcher.find() && matcher.groupCount() >= 1) {
                        info.PingUS = Integer.parseInt(matcher.group(1)) * 1000;
                    } else {
                        Log.e("NetTool", "get time failed!");
                    }
                } else if (pingitem.contains("max") && pingitem.contains("min")) {
                    regstr = "([0-9\\.]+)/([0-9\\.]+)/([0-9\\.]+)/([0-9\\.]+)";
                    pattern = Pattern.compile(regstr);
                    matcher = pattern.matcher(pingitem);
                    if (matcher.find() && matcher.groupCount() >= 4) {
                        info.MinUS = (int) (Float.parseFloat(matcher.group(1)) * 1000);
                        info.AvgUS = (int) (Float.parseFloat(matcher.group(2)) * 1000);
                        info.MaxUS = (int) (Float.parseFloat(matcher.group(3)) * 1000);
                        info.DevUS = (int) (Float.parseFloat(matcher.group(4)) * 1000);
                    } else {
                        Log.e("NetTool", "get rtt failed!");
                        info.PingRet = KHelper_RetCode_RegexError;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("NetTool", ex.toString());
            info.PingRet = KHelper_RetCode_ParseException;
        }
        return info;
    }

    public static NetworkPingResult parseRttPingResult(String pingout) {
        //Param//
        NetworkPingResult info = new NetworkPingResult();
        if (pingout == null || pingout.length() <= 0) {
            info.PingRet = KHelper_RetCode_ParamError;
            return info;
        }

        //Parse//
        try {
            String[] pingList = pingout.split("\n");
            for (String pingitem : pingList) {
                Log.d("NetTool", "[Ping] " + pingitem);
                String regstr;
                Pattern pattern;
                Matcher matcher;
                if (pingitem.contains("icmp_seq=")) {
                    if (pingitem.contains("time=")) {
                        regstr = "rom.*?([\\d\\.]+): icmp_seq=.*time=([\\d\\.]+).*ms";
                        pattern = Pattern.compile(regstr);
                        matcher = pattern.matcher(pingitem);
                        if (matcher.find() && matcher.groupCount() >= 2) {
                            info.RemoteIP = matcher.group(1);
                            info.RttUS = (int) (Float.parseFloat(matcher.group(2)) * 1000);
                        } else {
                            Log.e("NetTool", "get ip failed!");
                            info.PingRet = KHelper_RetCode_RegexError;
                        }
                    } else {
                        // A line with "icmp_seq" but no "time=" still yields the replying address;
                        // RttUS keeps whatever value it had.
                        regstr = "rom.*?([\\d\\.]+): icmp_seq";
                        pattern = Pattern.compile(regstr);
                        matcher = pattern.matcher(pingitem);
                        if (matcher.find() && matcher.groupCount() >= 1) {
                            info.RemoteIP = matcher.group(1);
                        } else {
                            Log.e("NetTool", "get ip failed!");
                            info.PingRet = KHelper_RetCode_RegexError;
                        }
                    }
                } else if (pingitem.contains("packets transmitted") && pingitem.contains("error")) {
                    Log.i("NetTool", "icmp error!");
                }
            }
        } catch (Exception ex) {
            Log.e("NetTool", ex.toString());
            info.PingRet = KHelper_RetCode_ParseException;
        }
        return info;
    }
}
