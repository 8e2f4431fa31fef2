/*
 * Reads the device's connection type and IP stacks from Android and java.net, resolves host names
 * through the system resolver, and runs UDP and TCP round-trip probes against one address. Every
 * method is static and opens and closes its own sockets. Failures are logged and turned into a
 * fallback value ("UNKNOWN", "", or an empty or partial list) instead of being thrown. The UDP
 * probe returns one NetworkData per datagram, while the TCP probe encodes its timings as strings.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.model.NetworkData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Network state of the device and the UDP/TCP probes of the tasks.
 */
public class NetUtil {

    /** "WIFI", "2G", "3G", "4G", "5G", "UNKNOWN", or "NONE" without an active network. */
    public static String getNetworkState(Context context) {
        // A null context gives "UNKNOWN", which leaves "NONE" to mean a context whose active
        // network is missing or not connected.
        if (context == null) {
            return "UNKNOWN";
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A missing ConnectivityManager, no active network, or a network that is still
            // connecting all give "NONE".
            if (info == null || !info.isConnected()) {
                return "NONE";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            // Any connection type other than Wi-Fi and mobile (ethernet, for example) is
            // "UNKNOWN"; only mobile links are graded by subtype below.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return "UNKNOWN";
            }
            // The mobile subtype picks the generation. IWLAN counts as 4G here, and a subtype that
            // is not listed, such as NETWORK_TYPE_UNKNOWN, falls through to "UNKNOWN".
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return "UNKNOWN";
            }
        } catch (Exception e) {
            // A thrown exception, such as a SecurityException when the network-state permission is
            // missing, is logged and gives "UNKNOWN".
            LogUtil.e(ConfigConsts.LOG_TAG, "get network state failed:" + e);
            return "UNKNOWN";
        }
    }

    /**
     * The IP stacks the device has a usable (not loopback, not link-local) address on: "IPv4",
     * "IPv6", "IPv4IPv6", or "" with none.
     */
    public static String getNetworkProtocol() {
        // The flags accumulate over all interfaces, so one usable address of each family is
        // enough; an exception part way through keeps the flags found so far.
        boolean v4 = false;
        boolean v6 = false;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // Skipping link-local addresses drops the fe80:: address that IPv6 interfaces
                    // carry, so "IPv6" needs an address of wider scope.
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }
                    v4 |= address instanceof Inet4Address;
                    v6 |= address instanceof Inet6Address;
                }
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "get network protocol failed:" + e);
        }
        return (v4 ? "IPv4" : "") + (v6 ? "IPv6" : "");
    }

    /** The first IPv4 address of an interface that is up and not loopback, or "". */
    public static String getInnerIPAddress() {
        // Unlike getNetworkProtocol, this does not skip link-local addresses, and "first" follows
        // the order in which the system enumerates interfaces.
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "get inner ip failed:" + e);
        }
        return "";
    }

    public static boolean isIPv4(String ip) {
        if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
        }
        // parseInt cannot throw here, because the regex already guarantees one to three digits per
        // part.
        for (String part : ip.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /** The addresses the system resolver gives for the host, as literals; empty when it fails. */
    public static ArrayList<String> getIPByLocalDns(String host) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // A literal IP is returned as it stands, without a lookup; a name gives every address
            // the resolver reports, in its order.
            for (InetAddress address : InetAddress.getAllByName(host)) {
                list.add(address.getHostAddress());
            }
        } catch (Exception e) {
            // An unknown host leaves the list empty rather than throwing.
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("resolve %s failed:%s", host, e));
        }
        return list;
    }

    /**
     * Sends count datagrams of content to ip:port, intervalMs apart, each waiting up to timeoutMs
     * for a reply. One entry per probe; empty when no socket could be opened.
     */
    public static ArrayList<NetworkData> sendUDPClient(String ip, int port, int count, String content,
                                                       int timeoutMs, int intervalMs) {
        ArrayList<NetworkData> list = new ArrayList<>();
        // The payload uses the platform default charset, which is UTF-8 on Android.
        byte[] payload = content.getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            // The timeout bounds each receive separately. A lost reply throws
            // SocketTimeoutException after timeoutMs, and 0 would wait forever.
            socket.setSoTimeout(timeoutMs);
            // Connecting fixes the peer, so packets need no address and receive accepts only
            // datagrams from ip:port. A failure here reaches the outer catch with the list still
            // empty.
            socket.connect(new InetSocketAddress(ip, port));
            // A longer reply is cut to 2048 bytes. The buffer is reused by every probe, which
            // works because mRawContent is copied into a new String.
            byte[] buffer = new byte[2048];
            for (int i = 0; i < count; i++) {
                // The wait comes only between probes. With count 3, intervalMs 100 and 20 ms
                // replies, a run takes about 260 ms.
                if (i > 0 && intervalMs > 0) {
                    Thread.sleep(intervalMs);
                }
                NetworkData data = new NetworkData();
                // The timings use the wall clock: start 1000, sent 1001, received 1031 gives
                // mSendTime 1, mRecvTime 30, mRTT 31.
                long start = System.currentTimeMillis();
                try {
                    socket.send(new DatagramPacket(payload, payload.length));
                    long sent = System.currentTimeMillis();
                    data.mSendTime = sent - start;
                    DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                    socket.receive(reply);
                    long received = System.currentTimeMillis();
                    data.mRecvTime = received - sent;
                    data.mRTT = (int) (received - start);
                    data.mRawContent = new String(reply.getData(), 0, reply.getLength());
                    data.mResult = true;
                } catch (Exception e) {
                    LogUtil.d(ConfigConsts.LOG_TAG, String.format("udp probe %s:%d failed:%s", ip, port, e));
                }
                list.add(data);
            }
        } catch (Exception e) {
            // An interrupted sleep also lands here, so the returned list holds the probes finished
            // so far.
            LogUtil.e(ConfigConsts.LOG_TAG, "udp client failed:" + e);
        }
        return list;
    }

    /**
     * Connects to ip:port, then sends content count times and waits for a reply to each. Entry 0
     * is the connect time in ms; each later entry is "sendMs;recvMs", recvMs being -1 when no reply
     * came within the probe timeout. Empty when the connection fails.
     */
    public static ArrayList<String> sendTCPClient(String ip, int port, int count, String content) {
        ArrayList<String> list = new ArrayList<>();
        byte[] payload = content.getBytes();
        try (Socket socket = new Socket()) {
            long start = System.currentTimeMillis();
            // Entry 0 is added only after connect succeeds, so a refused or timed-out connect
            // returns an empty list.
            socket.connect(new InetSocketAddress(ip, port), ConfigConsts.MAX_SOCKTIME);
            list.add(String.valueOf(System.currentTimeMillis() - start));
            socket.setSoTimeout(ConfigConsts.MAX_SOCKTIME);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[2048];
            for (int i = 0; i < count; i++) {
                long begin = System.currentTimeMillis();
                // A write failure, such as the peer closing, throws to the outer catch, which
                // keeps entry 0 and the probes already recorded.
                out.write(payload);
                out.flush();
                long sent = System.currentTimeMillis();
                String recv = "-1";
                try {
                    // One read per probe takes whatever bytes have arrived, up to 2048, without
                    // matching them to the payload. End of stream or a read timeout leaves recv at
                    // "-1".
                    if (in.read(buffer) > 0) {
                        recv = String.valueOf(System.currentTimeMillis() - sent);
                    }
                } catch (Exception e) {
                    LogUtil.d(ConfigConsts.LOG_TAG, String.format("tcp probe %s:%d no reply:%s", ip, port, e));
                }
                // With count 2 the list might be ["12", "0;25", "1;-1"]: connected in 12 ms, a
                // reply 25 ms after the first send, and none for the second.
                list.add((sent - begin) + ";" + recv);
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "tcp client failed:" + e);
        }
        return list;
    }

    /** The bytes a hex text stands for ("0a1B" gives {0x0a, 0x1b}); invalid hex gives its plain bytes. */
    public static byte[] generateBytesFromString(String hex) {
        // Spaces are removed first, so "0a 1B" works. Odd length or a non-hex character returns
        // the original text's bytes, spaces included.
        String text = hex.replace(" ", "");
        if (text.length() % 2 != 0 || !text.matches("[0-9a-fA-F]*")) {
            return hex.getBytes();
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair is parsed base 16 and narrowed, so "ff" gives 255, which is stored as -1;
            // an empty text gives an empty array.
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
