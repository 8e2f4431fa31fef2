/*
 * Measures round-trip latency to up to five targets and pushes the results to a callback at a
 * fixed interval. start validates the request into shared fields, then launches one monitor thread
 * that starts a probe thread per target. Each probe writes its latest RTT into a shared map under
 * a lock, using a UDP request and reply or a native ping, depending on the entry's port. The
 * monitor thread wakes every mFreq ms, reads one value per target in ipList order and sends them
 * as one array string. stop only clears isRunning, and every thread leaves at its next loop check.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class NetLatencyMonitor {

    private static final String tag = ConfigConsts.LOG_TAG;
    /**
     * Probe and report interval in ms; also the age after which a stored RTT counts as stale.
     */
    private int mFreq = 1000;
    private List<String> mIpList = new ArrayList<>();
    private Thread monitorThread;
    private boolean hasInit = false;
    private VmpCallback mCallback;
    /**
     * Volatile because stop runs on another thread while every monitor and probe loop polls it.
     */
    private volatile boolean isRunning = false;
    private byte[] contentBytes;
    /**
     * Used as the UDP receive timeout in ms and passed to the native ping.
     */
    private int mTimeout = 600;
    /**
     * Keyed by the raw ipList entry and guarded by synchronizing on the map itself, since probe
     * threads write while the monitor thread reads.
     */
    private HashMap<String, ReportData> dateInfoMap = new HashMap<>();

    /**
     * Holder idiom: the instance is created when getInstance first runs, and class loading makes
     * that lazy creation thread-safe.
     */
    private static class NetLatencyMonitorInstance {
        private static final NetLatencyMonitor INSTANCE = new NetLatencyMonitor();
    }

    private NetLatencyMonitor() {

    }

    public static NetLatencyMonitor getInstance() {
        return NetLatencyMonitorInstance.INSTANCE;
    }

    // 初始化
    private int init(LocalTaskParam localParam, VmpCallback callback) {

        // Return codes: 0 ready, 1 already running or bad freq, size or ipList, 2 more than five
        // targets, -1 no callback. A running monitor must be stopped before a new start is
        // accepted.
        if (isRunning) {
            LogUtil.e(tag, "please stop monitor");
            return 1;
        }
        // 拉取任务参数解析
        try {
            // freq
            int freq = Integer.parseInt(localParam.param.get("freq"));
            // parseInt throws on a missing or non-numeric freq or size, and the catch turns that
            // into code 1. For example, freq 50 becomes 1000, and size 2000 becomes a 32-byte
            // zero-filled payload.
            int size = Integer.parseInt(localParam.param.get("size"));

            mFreq = freq;
            if (freq < 100) {
                mFreq = 1000; //间隔时间太短的话不合理
            }
            if (size < 16 || size > 1400) {
                size = 32;
            }
            contentBytes = new byte[size];
        } catch (Exception e) {
            LogUtil.e(tag, "invalid param");
            return 1;
        }
        // ipList
        if (localParam.param.containsKey("ipList")) {

        } else {
            LogUtil.e(tag, "invalid param");
            return 1;
        }

        // Explicit content replaces the size-based payload. With the special prefix and text after
        // it, the text from index 7 on goes through NetUtil.generateBytesFromString; otherwise the
        // string's own bytes are sent.
        if (localParam.param.containsKey("content")) {
            if (localParam.param.get("content").startsWith("*#9527#") && localParam.param.get("content").length() > "*#9527#".length()) {
                contentBytes = NetUtil.generateBytesFromString(localParam.param.get("content").substring(7));
            } else {
                contentBytes = localParam.param.get("content").getBytes();
            }
        }

        String[] parts = localParam.param.get("ipList").split(";");
        mIpList.clear();
        for (String item : parts) {
            if (item.length() >= 7) {
                mIpList.add(item);
            }
        }
        // The limit counts entries kept after filtering, so six entries with one too short still
        // pass.
        if (mIpList.size() > 5) {
            return 2;
        }

        if (callback == null) {
            LogUtil.e(tag, "callback is null ");
            return -1;
        }
        mCallback = callback;

        hasInit = true;
        return 0;
    }

    public int start(final LocalTaskParam localParam, VmpCallback callback) {
        // Nothing is started unless init returns 0, and its code goes back to the caller.
        int ret = init(localParam, callback);
        if (ret != 0) {
            return ret;
        }
        // Each start makes a new monitor thread. One that a quick stop-then-start left alive sees
        // that it is no longer monitorThread and ends, with its probe threads.
        {
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Runs on the monitor thread. A fresh ReportData per entry discards old
                    // values, and each DetectRtt is built here, so its owner is this thread.
                    for (int i = 0; i < mIpList.size(); i++) {
                        String host = mIpList.get(i).split(":")[0];
                        String port = "";
                        if (mIpList.get(i).split(":").length > 1) {
                            port = mIpList.get(i).split(":")[1];
                        }
                        synchronized (dateInfoMap) {
                            dateInfoMap.put(mIpList.get(i), new ReportData(host));
                        }
                        new Thread(new DetectRtt(host, port)).start();
                    }

                    // 检测结果状态
                    long res[] = new long[mIpList.size()];
                    // res has one slot per target in ipList order; a slot is -1 when that probe
                    // has no fresh value, e.g. [23, -1, 41] for three targets with the second
                    // unreachable.
                    while (isRunning && monitorThread == Thread.currentThread()) {
                        try {
                            // The first report comes one full interval after start, which gives
                            // the probes time to store a value.
                            Thread.sleep(mFreq);
                            for (int i = 0; i < mIpList.size(); i++) {
                                synchronized (dateInfoMap) {
                                    res[i] = dateInfoMap.get(mIpList.get(i)).getRtt();
                                }
                            }
                            if (mCallback != null) {
                                mCallback.notifySystemInfo(Arrays.toString(res));
                            }

                        } catch (Exception e) {
                            LogUtil.e(ConfigConsts.LOG_TAG, "Exception:" + e.toString());
                        }
                    }
                }
            });
            // Set before the thread starts, so the loops' first isRunning check passes.
            isRunning = true;
            monitorThread.start();
        }
        return 0;
    }

    public int stop() {
        // Neither joins nor interrupts: threads finish their current sleep or socket wait, so one
        // more report may arrive after this returns.
        isRunning = false;
        return 0;
    }

    private class ReportData {
        private long dataTime, rtt;
        private String ip;

        public ReportData(String ips) {
            dataTime = 0L;
            rtt = 0L;
            ip = ips;
        }

        public void refreshRttInfo(long rtts) {
            dataTime = System.currentTimeMillis();
            rtt = rtts;
        }

        public long getRtt() {
            long res = -1;// 若是未ping通则默认返回-1
            // A value counts only if refreshed within the last mFreq ms. With mFreq 1000 and a
            // refresh at t=5000, a read at 5800 returns the RTT and one at 6100 returns -1.
            if (dataTime + mFreq >= System.currentTimeMillis()) {
                res = rtt;
            }
            return res;
        }

    }

    // 网络检测线程
    private class DetectRtt implements Runnable {
        private String host = "";
        private String port = "";
        private String mapIndex = "";
        private String ip = "";
        // Built on the monitor thread that owns this probe.
        private final Thread owner = Thread.currentThread();

        DetectRtt(String hosts, String ports) {
            host = hosts;
            port = ports;
            // The key is the ipList entry: "host:port" with a port, else the host alone. Ports of
            // two or more chars select UDP probing; otherwise ICMP ping is used.
            if (ports != null && ports.length() > 0) {
                mapIndex = String.format("%s:%s", host, port);
            } else {
                mapIndex = host;
            }
        }

        @Override
        public void run() {
            DatagramSocket udpSocket = null;
            try {
                // Name resolution happens once per probe thread; a failure ends the thread through
                // the outer catch, leaving that target at -1.
                ip = InetAddress.getByName(host).getHostAddress();
                if (port != null && port.length() > 1) {
                    long start = System.currentTimeMillis(), end;
                    // A non-numeric port also ends the thread through the outer catch.
                    SocketAddress serverAddress = new InetSocketAddress(ip, Integer.parseInt(port));
                    byte[] receiveBytes = new byte[1024];

                    if (contentBytes.length == 0) {
                        LogUtil.e(ConfigConsts.LOG_TAG, "contentBytes generate error");
                    }

                    DatagramPacket udpSendData = new DatagramPacket(contentBytes, contentBytes.length);
                    DatagramPacket udpReceiveData = new DatagramPacket(receiveBytes, receiveBytes.length);

                    udpSocket = new DatagramSocket();
                    udpSocket.setSoTimeout(mTimeout);
                    while (isRunning && owner == monitorThread) {
                        start = System.currentTimeMillis();
                        try {
                            if (!udpSocket.isConnected()) {
                                // The socket is connected once and reused, and receive waits at
                                // most mTimeout ms.
                                udpSocket.connect(serverAddress);
                            }
                            udpSocket.send(udpSendData);
                            udpSocket.receive(udpReceiveData);

                            // 计算RTT
                            end = System.currentTimeMillis();
                            synchronized (dateInfoMap) {
                                // RTT is wall-clock time from before connect and send to after a
                                // reply of up to 1024 bytes arrives.
                                dateInfoMap.get(mapIndex).refreshRttInfo(end - start);
                            }
                        } catch (Exception e) {
                            LogUtil.e(ConfigConsts.LOG_TAG, "Exception:" + e.toString());
                            // On timeout or error no value is stored, so the target reads -1 once
                            // its last value goes stale; the socket is replaced so the next round
                            // starts fresh.
                            end = System.currentTimeMillis();
                            if (!udpSocket.isClosed())
                                udpSocket.close();
                            udpSocket = new DatagramSocket();
                            udpSocket.setSoTimeout(mTimeout);
                        }
                        // Keeps a steady cadence: with mFreq 1000 and a 40 ms round trip the
                        // thread sleeps 960 ms, and a round trip near or past the interval means
                        // no sleep.
                        long sleepTime = mFreq - (end - start);
                        if (sleepTime > 1) {
                            Thread.sleep(sleepTime);
                        }
                    }
                    if (!udpSocket.isClosed())
                        udpSocket.close();
                } else {
                    long end;
                    while (isRunning && owner == monitorThread) {
                        long start = System.currentTimeMillis();
                        String RTT = NativeManager.getInstance().ping(ip, contentBytes, 1, 50, mTimeout);
                        // The native ping returns text; null, empty or "-1.000" count as no reply.
                        if (RTT != null && RTT.length() >= 1 && RTT.compareToIgnoreCase("-1.000") != 0) {
                            try {
                                // Separators are removed and the fraction dropped, e.g. "23.456;"
                                // gives 23; an unparsable string stores -1.
                                RTT = RTT.replaceAll(";", "");
                                RTT = RTT.split("\\.")[0];
                                synchronized (dateInfoMap) {
                                    dateInfoMap.get(mapIndex).refreshRttInfo(Long.parseLong(RTT));
                                }
                            } catch (Exception e) {
                                synchronized (dateInfoMap) {
                                    dateInfoMap.get(mapIndex).refreshRttInfo(-1);
                                }
                            }
                        } else {
                            synchronized (dateInfoMap) {
                                // Storing -1 also refreshes the timestamp, so a failed ping shows
                                // as -1 at once rather than after the old value goes stale.
                                dateInfoMap.get(mapIndex).refreshRttInfo(-1);
                            }
                        }

                        end = System.currentTimeMillis();
                        long sleepTime = mFreq - (end - start);
                        if (sleepTime > 1) {
                            Thread.sleep(sleepTime);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, "Exception:" + e.toString());
            }
            // Closes whatever socket the loop or an exception left open.
            if (udpSocket != null) {
                try {
                    udpSocket.close();
                    udpSocket = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
