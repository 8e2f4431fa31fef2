/*
 * Measures network quality toward one host on background threads: round-trip delay and packet loss
 * over UDP or a native ping, a UDP rate test and an HTTP download rate. Each start method spawns a
 * named thread that resolves the host into _realIp, resets its own counters and runs the matching
 * private probe. The stop methods clear a volatile run flag and interrupt the thread, and the
 * probes check that flag between steps. Results stay in fields and are read later through the
 * average getters and the two generate methods, so read them once the probe thread has finished.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class NetworkInfo {
    /**
     * Shared by every instance and read inside the delay thread: true sends delay and loss probes
     * through NativeManager.ping, false uses UDP echo to UDPPORT.
     */
    public static boolean icmpAvailable = false;
    /**
     * When true and _count is positive, udpDetectDelay runs a second, loss-counting pass after the
     * delay loop.
     */
    public static boolean lossDetectAvailable = false;
    private String _ip = "";
    private int _size = 32;
    /**
     * Number of delay probes, and also the number of packets sent and the reply limit in the loss
     * pass.
     */
    private int _count = 16;
    /**
     * Milliseconds: the socket timeout and measuring window of the rate test, the measuring window
     * of the HTTP test, and a field in the rate request.
     */
    private int _duration = 500;
    /**
     * Per-probe receive timeout in milliseconds for UDP echoes, and the timeout passed to ping.
     */
    private int _sotimeout = 200;
    /**
     * One entry per delay probe: the round trip in whole milliseconds, -1 on timeout or error, or
     * -10 when ping reports that code.
     */
    private ArrayList<Integer> _delayList = new ArrayList<>();
    private Thread _detectNetThread;
    private Thread _detectRateThread;
    private Thread _detectBandwidthThread;
    /**
     * Cleared when a delay run starts and set when udpDetectDelay returns; isFinishDetect reports
     * it.
     */
    public boolean _delayDetectMainThreadFlag = false;
    /**
     * Cleared when the loss sender starts and set only when it sends all packets without being
     * stopped.
     */
    public boolean _udpDetectLossThreadSendFlag = false;
    /**
     * Cleared when the loss receiver starts and set only on its normal exit, not when it is
     * stopped.
     */
    public boolean _udpDetectLossThreadRecvFlag = false;
    private String _clientIp = "";
    private String _realIp = "";
    /**
     * Volatile because the loss sender and receiver threads update these while the delay thread
     * reads them.
     */
    private volatile long detectSendNum = 0;
    private volatile long detectRecvNum = 0;
    /**
     * Stored by the rate and HTTP threads; -1 until a run completes.
     */
    private long _rate = -1;
    private long _bandwidth = -1;
    /**
     * Running totals that the measuring loops overwrite on every in-window read, so partial
     * progress stays visible if the run ends early.
     */
    private long rateTotalNum = 0;
    private long rateTotalTime = 0;
    private long bandwidthTotalNum = 0;
    private long bandwidthTotalTime = 0;

    /**
     * Receive buffer size; a longer datagram is truncated to this many bytes, and only the
     * truncated length is counted by the rate test.
     */
    private final int DEFAULTRECEIVEBUFFERSIZE = 1024;
    private final int RATEPORT = 41000;
    private final int UDPPORT = 40000;
    /**
     * Milliseconds the loss sender sleeps between packets; the receiver also uses it to work out
     * its deadline.
     */
    private final int sendPkgInterval = 5;
    /**
     * Extra milliseconds the loss receiver keeps waiting after the expected sending time.
     */
    private final int receiveWaitTime = 3000;
    /**
     * Sent unchanged as the payload of every UDP delay probe, UDP loss packet and ping.
     */
    private byte[] contentBytes = new byte[]{0x09, 0x00, 0x09,0x00,0x0A,0x00,0x00,0x00,0x0A,0x00,0x00,0x00, 0x50, 0x10,0x00,0x00,0x00,0x00,0x00,0x00,(byte)0x86,0x47,(byte)0xF3,0x13};

    /**
     * Volatile so that a stop method called on another thread is seen by the probe loops at their
     * next check.
     */
    private volatile boolean delayCanRunable = true;
    private volatile boolean rateCanRunable = true;
    private volatile boolean bandwidthCanRunable = true;

    /**
     * Stores the settings without checking them; size becomes the rate request length, which must
     * hold four header bytes plus the timestamp digits.
     */
    public NetworkInfo(String ip, int size, int count, int duration, int sotimeout) {
        _ip = ip;
        _size = size;
        _count = count;
        _duration = duration;
        _sotimeout = sotimeout;
    }

    public String getIp() {
        return _ip;
    }

    /**
     * Empty until a start method has resolved _ip on its thread; later runs overwrite it.
     */
    public String getRealIp() {
        return _realIp;
    }

    public String getClientIp() {
        return _clientIp;
    }

    /**
     * Averages only positive entries, so -1, -10 and 0 ms results are skipped; for example [10,
     * -1, 20, 0] gives 30 / 2 = 15.0. An empty list or one with no positive entry gives -1.
     */
    public float getAvgDelay() {
        int delay_total = 0;
        int count = 0;
        for(int i: _delayList) {
            if (i > 0) {
                delay_total += i;
                count += 1;
            }
        }
        if (delay_total == 0) {
            return -1;
        } else if (count > 0) {
            return (float)delay_total/count;
        } else {
            return -1;
        }
    }

    /**
     * Loss ratio = (sent - received) / sent, so 16 sent and 12 received gives 0.25. It returns -1
     * when nothing was counted as sent or when received exceeds sent.
     */
    public float getAvgLoss() {
        if( detectSendNum > 0 && detectSendNum >= detectRecvNum) {
            return ((float)(detectSendNum - detectRecvNum))/detectSendNum;
        } else {
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.getAvgLoss] detectSendNum=%d,detectRecvNum=%d", detectSendNum,detectRecvNum));
            return -1;
        }
    }

    /**
     * Converts bytes to kilobits (x8 / 1024) and divides by the elapsed milliseconds, times 1000,
     * giving kbit/s; for example 128000 bytes in 500 ms gives 1000 kbit * 1000 / 500 = 2000. The
     * math is in float, so nothing is truncated.
     */
    public float getAvgBandwidth() {
        if (bandwidthTotalTime > 0) {
            return ((float)((bandwidthTotalNum*8))/1024) * 1000 / bandwidthTotalTime;
        } else {
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.getAvgBandwidth] bandwidthTotalNum=%d,bandwidthTotalTime=%d", bandwidthTotalNum, bandwidthTotalTime));
            return -1;
        }

    }

    /**
     * If the host cannot be resolved, the thread returns before resetting anything, so
     * isFinishDetect keeps its value from any earlier run.
     */
    public void startDelayDetect() {
        String taskName = String.format("transceiverDetectNetThread_%s", _ip);
        delayCanRunable = true;
        _detectNetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(ConfigConsts.LOG_TAG, "[NetworkInfo.startDelayDetect] detect speedSvr start");
                try {
                    _realIp = InetAddress.getByName(_ip).getHostAddress();
                } catch (Exception e) {
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.startDelayDetect] parse ip[%s] error:%s", _ip, e.toString()));
                    return;
                }
                // The finish flag is cleared, and the counters and list are reset, before probing
                // starts. It is set again after udpDetectDelay returns, which also happens after a
                // stop.
                _delayDetectMainThreadFlag = false;
                detectSendNum = 0;
                detectRecvNum = 0;
                _delayList.clear();
                udpDetectDelay(_realIp, _size);
                _delayDetectMainThreadFlag = true;
                LogUtil.i(ConfigConsts.LOG_TAG, "[NetworkInfo.startDelayDetect] detect speedSvr end"); // 扫描结束
            }
        }, taskName);
        _detectNetThread.start();
    }

    /**
     * Clearing the flag makes the probe loops quit at their next check; the interrupt wakes the
     * loss-pass Thread.sleep with an exception, which is caught and logged.
     */
    public void stopDelayDetect() {
        delayCanRunable = false;
        // 强行中断时延测速
        if (_detectNetThread != null && _detectNetThread.isAlive()) {
            _detectNetThread.interrupt();
        }
    }

    public boolean isFinishDetect() {
        return _delayDetectMainThreadFlag;
    }

    /**
     * Space-separated line of host, resolved address, average delay to two decimals and loss ratio
     * to four; a failed average prints as -1.00 or -1.0000.
     */
    public String generateResult() {
        return String.format("%s %s %.2f %.4f",
                _ip, _realIp, getAvgDelay(), getAvgLoss());
    }

    /**
     * The list is printed through its toString, for example "[12, -1, 15]", and the line ends with
     * a semicolon.
     */
    public String generateDetail() {
        return String.format("%s %s %s %s;",
                _ip, _realIp, _clientIp, _delayList);
    }

    /**
     * Runs _count delay probes, then the optional loss pass, and leaves its results in _delayList
     * and the two counters. It returns -1 when stopped part way through and 0 otherwise.
     */
    private long udpDetectDelay(final String serverIp, final int dataSize) {
        long detectResult = -1;
        NativeManager mgr;
        //发送数据，用于测量时延和发送探测报文计数
        DatagramPacket sendPacket = new DatagramPacket(contentBytes, contentBytes.length);
        //服务端地址
        SocketAddress address = new InetSocketAddress(serverIp, UDPPORT);

        //接收数据，用于接收时延数据和接收探测报文计数
        byte[] receiveBuf = new byte[DEFAULTRECEIVEBUFFERSIZE];
        // One request and one receive packet are built once and reused by every UDP probe in the
        // loop.
        DatagramPacket receivePacket = new DatagramPacket(receiveBuf, receiveBuf.length);

        // 循环发送数据，测试时延
        for (int i = 0; i < _count; i++) {
            // The run flag is checked before each probe; once it is cleared the method returns at
            // once and the loss pass is skipped.
            if (delayCanRunable) {
                // icmp可用时使用icmp测时延
                if (icmpAvailable) {
                    try {
                        mgr = NativeManager.getInstance();
                        // One ping per iteration; only the shape of the returned string decides
                        // what gets stored.
                        String detectRes = mgr.ping(serverIp, contentBytes, 1, 5, _sotimeout);
                        // A reply holding both ";" and "." is read as a delay: "12.345;" loses its
                        // semicolon, is split at the dot and stores 12.
                        if (detectRes != null && detectRes.contains(";") && detectRes.contains(".")) {
                            String cost = detectRes.replaceAll(";", ""); // 得到发送探测报文的收发时延
                            String[] delayStr = cost.split("\\.");// 得到毫秒级延时
                            _delayList.add(Integer.parseInt(delayStr[0]));
                            continue;
                        }
                        else if(detectRes != null && detectRes.contains("-10")) // ping返回错误码-10
                        {
                            // Stored as -10 rather than -1 so the detail output tells the two
                            // failures apart; the average skips both.
                            _delayList.add(-10);
                            continue;
                        }
                        else {
                            _delayList.add(-1);
                            continue;
                        }
                    } catch (Exception e) {
                        // Any exception records -1 for this probe, and the loop goes on to the
                        // next one.
                        _delayList.add(-1);
                        LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", serverIp, e.toString()));
                    }
                } else // UDP收发包测时延
                {
                    // A new socket for each probe, closed in finally, so each probe waits at most
                    // _sotimeout on its own.
                    DatagramSocket udpSocketOut = null;
                    try {
                        udpSocketOut = new DatagramSocket();
                        udpSocketOut.setSoTimeout(_sotimeout);

                        // send前先connect
                        if (!udpSocketOut.isConnected()) {
                            // A connected DatagramSocket only accepts datagrams from that address,
                            // so replies from other senders are not timed.
                            udpSocketOut.connect(address);
                        }

                        udpSocketOut.send(sendPacket);
                        // Delay is the wall-clock gap from the end of send to the end of receive;
                        // a timeout throws and records -1.
                        long sendTime = System.currentTimeMillis();
                        udpSocketOut.receive(receivePacket);
                        long receiveTime = System.currentTimeMillis();

                        _delayList.add((int)(receiveTime - sendTime));
                    } catch (Exception e) {
                        _delayList.add(-1);
                        LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", serverIp, e.toString()));
                    } finally {
                        if (udpSocketOut != null) {
                            udpSocketOut.close();
                        }
                    }
                }
            } else
            {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectDelay]ip=%s delayCanRunable is false", serverIp));
                return detectResult;
            }
        }

        // 开启丢包检测时：icmp可用则用icmp统计丢包，否则用UDP收发包统计丢包
        if(_count>0 && lossDetectAvailable)
        {
            // In ping mode, one call sends all _count packets, and the sent count is set to _count
            // whatever the reply is.
            if(icmpAvailable)
            {
                mgr = NativeManager.getInstance();
                String detectRes = mgr.ping(serverIp, contentBytes, _count,5,_sotimeout);
                detectSendNum = _count;
                if(detectRes != null && detectRes.contains(";") && detectRes.contains("."))
                {
                    // The last character is dropped and the rest split on ";"; each value of zero
                    // or more counts as received, so "10.1;-1;12.0;" counts 2 of 3.
                    String delayStr = detectRes.substring(0,detectRes.length()-1); // 得到发送探测报文的收发时延
                    String[] delayList = delayStr.split(";");
                    for(String delay : delayList)
                    {
                        if(Float.parseFloat(delay) >= 0)
                        {
                            detectRecvNum += 1;
                        }
                    }
                }
                else if(detectRes != null && detectRes.contains("-10"))
                {
                    // With an error reply nothing is counted as received, so getAvgLoss later
                    // reports 1.0.
                    LogUtil.e(ConfigConsts.LOG_TAG, "[NetworkInfo.udpDetectDelay]detect loss by icmp error so return -10");
                }
                else
                {
                    LogUtil.e(ConfigConsts.LOG_TAG, "[NetworkInfo.udpDetectDelay]detect loss by icmp unknow error, detetc result:" + detectRes);
                }

            } else {
                try {
                    // A single connected socket is shared by the sender and receiver threads, and
                    // the receiver closes it when it finishes.
                    final DatagramSocket testLossUdpSocket = new DatagramSocket();
                    testLossUdpSocket.setSoTimeout(_sotimeout);

                    // send前先connect
                    if (!testLossUdpSocket.isConnected()) {
                        testLossUdpSocket.connect(address);
                    }

                    SendPkg sendPkgTask = new SendPkg();
                    sendPkgTask.setUdpSocket(testLossUdpSocket);
                    Thread sendPkgThread = new Thread(sendPkgTask);
                    sendPkgThread.start();

                    ReceivePkg receivePkgTask = new ReceivePkg();
                    receivePkgTask.setUdpSocket(testLossUdpSocket);
                    Thread recvPkgThread = new Thread(receivePkgTask);
                    recvPkgThread.start();

                    // Polls the receiver every 100 ms, up to _count * 2 times, so 16 probes wait
                    // up to about 3.2 s. With 4 probes the wait is 800 ms against the receiver's
                    // 3020 ms deadline, so detectRecvNum can still rise after this method returns.
                    for (int count = 0; count < _count * 2; count++) {
                        if (delayCanRunable) {
                            if (receivePkgTask.getTaskStatus()) {
                                LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectDelay]ip=%s receive pkg task has done", serverIp));
                                break;
                            }
                        } else {
                            LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectDelay]ip=%s delayCanRunable is false", serverIp));
                            return detectResult;
                        }
                        // A stop interrupts this sleep; the InterruptedException reaches the catch
                        // below and ends the loss pass.
                        Thread.sleep(100);

                    }
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", serverIp, e.toString()));
                }
            }
        }

        // Reached after a full delay loop, whether or not the loss pass ran or failed.
        return 0;
    }



    /**
     * Sends _count copies of the probe payload about 5 ms apart and counts only the sends that
     * succeed; a failed send is logged and skipped, so the ratio treats it as never sent.
     */
    private class SendPkg implements Runnable {
        private DatagramSocket udpSocket;
        void setUdpSocket(final DatagramSocket socket) {
            udpSocket = socket;
        }

        @Override
        public void run() {
            _udpDetectLossThreadSendFlag = false;
            DatagramPacket sendPacket = new DatagramPacket(contentBytes, contentBytes.length);
            int i = 0;
            for(i=0;i<_count;i++)
            {
                if (delayCanRunable) {
                    try
                    {
                        udpSocket.send(sendPacket);
                        detectSendNum+=1;
                        Thread.sleep(sendPkgInterval);
                    }
                    catch(Exception e)
                    {
                        LogUtil.i(ConfigConsts.LOG_TAG, String.format("[%s]send pkg fail:%s", _ip, e.toString()));
                    }

                }
                else
                {
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.SendPkg] interrupt[%s] delaySvr thread, stop send pkg,has send %d[%d] pkgs", _ip,i,_count));
                    return;
                }
            }
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.SendPkg] nomal done [%s] delaySvr thread, done send pkg,has send %d[%d] pkgs", _ip,i,_count));
            _udpDetectLossThreadSendFlag = true;
        }
    }

    /**
     * Counts datagrams arriving on the shared socket until _count have arrived, a deadline passes
     * or the run flag is cleared. Each receive blocks for at most the socket timeout, and a
     * timeout is logged and the loop goes on.
     */
    private class ReceivePkg implements Runnable {
        private DatagramSocket udpSocket;
        private boolean delaytaskDone = false;
        void setUdpSocket(final DatagramSocket socket) {
            udpSocket = socket;
        }

        /**
         * Polled by the loss pass in udpDetectDelay to end its wait early.
         */
        boolean getTaskStatus() { return delaytaskDone; }

        @Override
        public void run() {
            _udpDetectLossThreadRecvFlag = false;
            int count = 0;
            byte[] receiveBuf = new byte[DEFAULTRECEIVEBUFFERSIZE];
            DatagramPacket receivePacket = new DatagramPacket(receiveBuf, receiveBuf.length);
            long startTime = System.currentTimeMillis();
            // Deadline = start + _count * 5 + 3000 ms, so 16 probes give 3080 ms. It is checked
            // only between receives, so a receive begun just before it can run past it by up to
            // _sotimeout.
            long endTime = startTime + _count * sendPkgInterval + receiveWaitTime;
            long currentTime = startTime;
            while(true)
            {
                if(currentTime < endTime)
                {
                    // Stops once as many replies as packets have been counted.
                    if(detectRecvNum < _count)
                    {
                        count += 1;
                        if (delayCanRunable) {
                            try
                            {
                                udpSocket.receive(receivePacket);
                                detectRecvNum+=1;
                            }
                            catch(Exception e)
                            {
                                LogUtil.i(ConfigConsts.LOG_TAG, String.format("at the [%d] time, receive ERROR:%s", count, e.toString()));
                            }
                        }
                        else
                        {
                            LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.ReceivePkg] interrupt[%s] delaySvr thread, stop receive pkg,loop %d times,has receive %d[%d] pkgs", _ip,count,detectRecvNum,_count));
                            // The stop path closes the socket and marks the task done, but leaves
                            // _udpDetectLossThreadRecvFlag false.
                            if (udpSocket != null) {
                                udpSocket.close();
                            }
                            delaytaskDone = true;
                            return;
                        }
                        currentTime = System.currentTimeMillis();
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
            // Normal exit: close the shared socket, then mark the task done so the polling loop
            // can stop waiting.
            try
            {
                if (udpSocket != null) {
                    udpSocket.close();
                }
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", _ip, e.toString()));
            }
            delaytaskDone = true;
            _udpDetectLossThreadRecvFlag = true;
        }
    }

    /**
     * Sends one request datagram to RATEPORT, then counts the bytes of every datagram received
     * until the _duration window passes, a receive times out or the run flag is cleared. It
     * returns kbit/s, or -1 when no time passed.
     */
    private long udpDetectRate(final String serverIp, final int dataSize) {
        long timeTo = System.currentTimeMillis();
        long timeFrom = timeTo;
        int count = 0;
        long fileSize = 0;

        DatagramSocket udpSocket = null;
        try {
            udpSocket = new DatagramSocket();
            udpSocket.setSoTimeout(_duration);
            SocketAddress address = new InetSocketAddress(serverIp, RATEPORT);
            byte[] contentBuf = new byte[dataSize];
            byte[] receiveBuf = new byte[DEFAULTRECEIVEBUFFERSIZE];

            // The request starts with dataSize and _duration as big-endian 16-bit values (only
            // their low 16 bits are sent). The client time follows from byte 4 as decimal ASCII,
            // and any remaining bytes stay zero.
            byte[] sizeByte = intToBytesBig((short)dataSize);
            contentBuf[0] = sizeByte[0];
            contentBuf[1] = sizeByte[1];
            byte[] durationByte = intToBytesBig((short)_duration);
            contentBuf[2] = durationByte[0];
            contentBuf[3] = durationByte[1];
            // 附带客户端当前时间
            long detectStartTime = System.currentTimeMillis();
            // A millisecond timestamp has 13 digits, so dataSize below 17 makes arraycopy throw;
            // the outer catch logs it and, with no time passed, the result is -1.
            byte[] detectStartTimeByte = String.valueOf(detectStartTime).getBytes();
            System.arraycopy(detectStartTimeByte,0, contentBuf, 4, detectStartTimeByte.length);

            DatagramPacket packetToSend = new DatagramPacket(contentBuf, contentBuf.length);

            // send前先connect
            if (!udpSocket.isConnected()) {
                udpSocket.connect(address);
            }

            udpSocket.send(packetToSend);
            //counting received
            timeFrom = System.currentTimeMillis();
            timeTo = timeFrom;

            // A gap in arrivals longer than _duration ends the loop through a timeout exception,
            // which the outer catch logs; cost still uses the last arrival time.
            while (rateCanRunable) {
                DatagramPacket receivePacket = new DatagramPacket(receiveBuf, receiveBuf.length);
                udpSocket.receive(receivePacket);
                fileSize += receivePacket.getLength();
                timeTo = System.currentTimeMillis();
                // The datagram that lands past the window is added to fileSize, and so to the
                // returned value, but not to rateTotalNum.
                if(timeTo - timeFrom > _duration) {
                    break;
                }
                count += 1;
                rateTotalNum = fileSize;
                rateTotalTime = (timeTo - timeFrom);
            }

            try {
                udpSocket.close();
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectRate]ip=%s %s", serverIp, e.toString()));
            }

        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectRate]ip=%s %s", serverIp, e.toString()));
        } finally {
            if (udpSocket != null) {
                udpSocket.close();
            }
        }


        long cost = timeTo - timeFrom;
        LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectRate]%s count=%d cost=%d total=%d", _realIp, count, cost, fileSize));

        // 总大小*8/总时间 = Kb/s
        if(cost > 0)
        {
            // Long integer math truncates: 64000 bytes in 500 ms gives 8 * 64000 / 1024 = 500,
            // then 500 * 1000 / 500 = 1000 kbit/s.
            return ( 8*fileSize/1024 ) * 1000/cost;
        }
        else
        {
            return -1;
        }

    }

    /**
     * Downloads from a fixed HTTP path on the resolved address and counts the bytes read until the
     * stream ends, the _duration window passes or the run flag is cleared. It uses the same kbit/s
     * math as the UDP rate test.
     */
    private long httpDetectRate(final String serverIp, final int dataSize) {
        long timeTo = System.currentTimeMillis();
        long timeFrom = timeTo;
        int count = 0;
        long fileSize = 0;

        URLConnection ucon = null;
        BufferedInputStream bis = null;
        try
        {
            // Port 42000 and the path are fixed here; only the address varies.
            String fileDownloadUrl = String.format("http://%s:42000/testdownload",serverIp);
            URL url = new URL(fileDownloadUrl);
            ucon = url.openConnection();
            bis = new BufferedInputStream(ucon.getInputStream());
            byte[] buff = new byte[DEFAULTRECEIVEBUFFERSIZE];

            //counting received
            timeFrom = System.currentTimeMillis();

            // Each read returns up to 1024 bytes, and every byte read, including the read that
            // crosses the window, goes into fileSize.
            while (bandwidthCanRunable)
            {
                int bytesRead = bis.read(buff);
                // 流结束
                if (bytesRead < 0) {
                    // read returns -1 at end of stream, so a short file ends the measurement
                    // before the window does.
                    break;
                }
                fileSize += bytesRead;
                timeTo = System.currentTimeMillis();
                if(timeTo - timeFrom > _duration) {
                    break;
                }
                count += 1;
                bandwidthTotalNum = fileSize;
                bandwidthTotalTime = (timeTo - timeFrom);
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // URL.openConnection returns an HttpURLConnection for http URLs, and disconnect
            // releases it.
            if (ucon instanceof HttpURLConnection) {
                ((HttpURLConnection) ucon).disconnect();
            }
        }

        // cost stays 0 if the connection failed before any data arrived, which makes the method
        // return -1.
        long cost = timeTo - timeFrom;
        LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.httpDetectRate]%s count=%d(循环次数),cost=%d(ms), total=%d(byte)", _realIp, count, cost, fileSize));

        if(cost > 0)
        {
            return ( 8*fileSize/1024 ) * 1000/cost;
        }
        else
        {
            return -1;
        }

    }

    /**
     * Resolves the host, resets the rate totals and stores the udpDetectRate result in _rate on a
     * named thread; a resolution failure leaves _rate and the totals unchanged.
     */
    public void startRateDetect() {
        rateCanRunable = true;
        String taskName = String.format("transceiverDetectRateThread_%s", _ip);
        _detectRateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _realIp = InetAddress.getByName(_ip).getHostAddress();
                } catch (Exception e) {
                    LogUtil.i(ConfigConsts.LOG_TAG, "[NetworkInfo.startRateDetect] parse ip error:" + e.toString());
                    return;
                }
                rateTotalTime = 0;
                rateTotalNum = 0;
                LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.startRateDetect] detect[%s] rateSvr start", _realIp));
                _rate = udpDetectRate(_realIp, _size);

                LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.startRateDetect] detect[%s] rateSvr end", _realIp));
            }
        }, taskName);
        _detectRateThread.start();
    }

    /**
     * Clearing the flag ends the receive loop once the current receive returns or times out.
     */
    public void stopRateDetect() {
        rateCanRunable = false;
        if (_detectRateThread != null && _detectRateThread.isAlive()) {
            _detectRateThread.interrupt();
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.stopRateDetect] interrupu[%s] rateSvr thread", _realIp));
        }
    }

    /**
     * High byte first: 500 becomes {0x01, 0xF4}.
     */
    private static byte[] intToBytesBig(final short value) {
        byte[] src = new byte[] {
                (byte) ((value >> 8) & 0xFF),
                (byte) (value & 0xFF)};
        return src;
    }

    // http web下载速率测试专用
    public void startBandwidthDetect() {
        // Same pattern as the rate test, but it runs httpDetectRate, stores the result in
        // _bandwidth and fills the totals that getAvgBandwidth reads.
        bandwidthCanRunable = true;
        String taskName = String.format("transceiverDetectBandwidthThread_%s", _ip);
        _detectBandwidthThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _realIp = InetAddress.getByName(_ip).getHostAddress();
                } catch (Exception e) {
                    LogUtil.i(ConfigConsts.LOG_TAG, "[NetworkInfo.startBandwidthDetect] parse ip error:" + e.toString());
                    return;
                }
                bandwidthTotalTime = 0;
                bandwidthTotalNum = 0;
                LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.startBandwidthDetect] detect[%s] bandwidthSvr start", _realIp));
                _bandwidth = httpDetectRate(_realIp, _size);
                LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.startBandwidthDetect] detect[%s] bandwidthSvr end", _realIp));

            }
        }, taskName);
        _detectBandwidthThread.start();
    }

    /**
     * Clearing the flag stops the read loop before its next read; the interrupt is also logged.
     */
    public void stopBandwidthDetect() {
        bandwidthCanRunable = false;
        if (_detectBandwidthThread != null && _detectBandwidthThread.isAlive()) {
            _detectBandwidthThread.interrupt();
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.stopBandwidthDetect] interrupu[%s] bandwidthSvr thread", _realIp));
        }
    }

}
