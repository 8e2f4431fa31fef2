/*
 * Runs a repeating UDP round-trip probe against one host and port on a background thread and hands
 * each round's statistics to a callback as JSON. start validates the task's parameter map into the
 * singleton's fields, stops any earlier probe, then builds a UdpDetectRtt runnable that copies
 * those fields and runs it on a new thread. Each round sends the configured payload count times,
 * times each reply, and reports min, max, average, loss rate and the reply-reported address. When
 * the loop ends, the runnable sends one summary report with its result code and elapsed time, then
 * closes the socket. stop clears the running flag and interrupts the thread.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One shared instance holds the latest validated settings; each start call overwrites them, and a
 * runnable reads them only at the moment it is built.
 */
public class UdpMonitor {

    private static final String TAG = ConfigConsts.LOG_TAG +"_UdpMonitor";
    String mHost;
    /**
     * Packets sent per round. After validation this is 1 to 200, and it becomes 1 when the map has
     * no count key.
     */
    int mCount=2;
    int mPort=80;
    private byte[] contentBytes;
    int mLocalPort=0;
    String mLocalIP;
    /**
     * Receive timeout in milliseconds, passed to setSoTimeout. A numeric value outside 10 to 2999
     * becomes 1500.
     */
    private int mTimeout=600;
    /**
     * Pause in milliseconds after each round. Values outside 100 to 5000 are ignored, so the
     * previous value stays.
     */
    private int mFreq=1000;
    /**
     * Sleep in milliseconds before each send within a round. Only values from 2 to 1000 are
     * accepted.
     */
    private int mInterval=10;
    private UdpDetectRtt mUdpRttRunable =null;
    private Thread mUdpMonitorThread=null;
    private VmpCallback mCallback;

    /**
     * The holder class is initialised on the first call, so the instance is created lazily, and
     * JVM class initialisation ensures there is only one.
     */
    public static UdpMonitor getInstance() {
        return UdpMonitor.UdpMonitorInstance.INSTANCE;
    }

    /**
     * Validates settings in order and returns the first failing error code. Fields already stored
     * before a failure stay changed. Missing count and freq keys are written back into the
     * caller's map as defaults.
     */
    private int checkParam(HashMap<String,String> extraData) {
        if(TransceiverManager.getInstance().getAppContext() == null){
            LogUtil.e(TAG,"please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // Hosts shorter than four characters are rejected, so "a.b" fails.
        if(extraData.get("host") == null || extraData.get("host").length()<4){
            LogUtil.e(TAG,"invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        mHost = extraData.get("host");

        int port;
        try{
            // A missing port gives parseInt(null), which throws NumberFormatException, so it lands
            // in the catch and is rejected.
            port = Integer.parseInt(extraData.get("port"));
            if(port > 65535 || port < 1) {
                LogUtil.e(TAG,"invalid port");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            mPort = port;
        }catch (Exception e){
            LogUtil.e(TAG,"invalid port");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        int count;
        try{
            if( !extraData.containsKey("count")){
                extraData.put("count","1");
            }

            count = Integer.parseInt(extraData.get("count"));
            if(count > 200 || count < 1 ) {
                LogUtil.e(TAG,"invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            mCount = count;
        }catch (Exception e){
            LogUtil.e(TAG,"invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        int freq;
        try{
           if( !extraData.containsKey("freq")){
               extraData.put("freq","1000");
           }
            freq = Integer.parseInt(extraData.get("freq"));
            // An out-of-range freq is not an error; for example, 50 leaves mFreq at 1000 on the
            // first run.
            if(freq > 5000 || freq < 100 ) {
                ;
            } else{
                mFreq = freq;
            }

        }catch (Exception e){
            LogUtil.e(TAG,"invalid freq");
            e.printStackTrace();
        }

        int timeout;
        try{
            // A missing or non-numeric timeout throws, so mTimeout keeps its previous value. A
            // numeric 5000 falls to the else branch and becomes 1500.
            timeout =Integer.parseInt(extraData.get("timeout"));
            if(timeout < 3000 && timeout >= 10){
                mTimeout = timeout;
            }else{
                mTimeout = 1500;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        int interval;
        try{
            interval =Integer.parseInt(extraData.get("interval"));
            if(interval <= 1000 && interval > 1){
                mInterval = interval;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        /*udp payload自定义*/
        try{
            String c = extraData.get("content");
            // Content must be 2 to 60000 characters. An exception while converting it is only
            // logged, and contentBytes keeps its earlier value.
            if(c == null || c.length() < 2 || c.length() > 60000) {
                LogUtil.e(TAG, "invalid content");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            // With the marker prefix plus at least one more character, the seven prefix characters
            // are dropped and the rest goes to NetUtil.generateBytesFromString. A string equal to
            // the bare marker is sent as its own default-charset bytes.
            if(c.startsWith("*#9527#") && c.length()>"*#9527#".length()){
                contentBytes = NetUtil.generateBytesFromString(c.substring(7));

            }else{
                contentBytes = c.getBytes();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return ErrorCode.SUCCESS.getKey();
    }


    /**
     * Returns the checkParam error, NO_CALLBACK, or SUCCESS once the new thread is started.
     */
    public int start(LocalTaskParam localParam, VmpCallback callback) {
        int key = checkParam(localParam.param);
        if(key != ErrorCode.SUCCESS.getKey()){
            return key;
        }
        if(callback == null){
            LogUtil.e(TAG,"callback is null ");
            return ErrorCode.NO_CALLBACK.getKey();
        }
        // This must happen before the runnable is built below, because the runnable copies
        // mCallback at construction.
        this.mCallback = callback;

        // The old probe is flagged and interrupted but not waited for, so its final report can
        // arrive after the new run has begun.
        if(mUdpRttRunable != null){
            mUdpRttRunable.mIsRunning = false;
        }

        if(mUdpMonitorThread!=null){
            LogUtil.e(TAG,"udp monitor is running, now stop the old thread first!");
            mUdpMonitorThread.interrupt();
        }

        mUdpRttRunable = new UdpDetectRtt(localParam);
        mUdpMonitorThread = new Thread(mUdpRttRunable);
        mUdpMonitorThread.start();
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Returns 0 whether or not a probe existed. Clearing both references lets a later start skip
     * the stop-old-thread path.
     */
    public int stop(){

        if(mUdpRttRunable != null){
            mUdpRttRunable.mIsRunning = false;
            mUdpRttRunable = null;
        }

        if(mUdpMonitorThread!=null){
            mUdpMonitorThread.interrupt();
            mUdpMonitorThread = null;
        }

        return 0;
    }

    private static class UdpMonitorInstance{
        private static final UdpMonitor INSTANCE = new UdpMonitor();
    }

    private UdpMonitor(){ }


    private class UdpDetectRtt implements Runnable {

        public UdpDetectRtt(LocalTaskParam param) {
            rawData = param;
        }
        /**
         * Set to false from another thread by start or stop. It is checked only at the top of each
         * round, so a round that is under way finishes unless the thread is interrupted.
         */
        public boolean mIsRunning = true;

        /**
         * These objects are reused every round, so each callback carries the same keys with that
         * round's values.
         */
        JSONObject mJsonData = new JSONObject();
        JSONObject mDetailData = new JSONObject();
        JSONObject mCallbackData = new JSONObject();
        private long mStartTime;
        private LocalTaskParam rawData;
        // Settings are copied when the runnable is built, so a later start does not alter this run.
        private final String mHost = UdpMonitor.this.mHost;
        private final int mCount = UdpMonitor.this.mCount;
        private final int mPort = UdpMonitor.this.mPort;
        private final byte[] contentBytes = UdpMonitor.this.contentBytes;
        private final int mTimeout = UdpMonitor.this.mTimeout;
        private final int mFreq = UdpMonitor.this.mFreq;
        private final int mInterval = UdpMonitor.this.mInterval;
        private final VmpCallback mCallback = UdpMonitor.this.mCallback;

        /**
         * These stay at success and "ok" while rounds run. Only the outer catches change them, and
         * the final report then uses them.
         */
        int resCode= ErrorCode.SUCCESS.getKey();
        String resMsg= "ok";
        @Override
        public void run() {

            mStartTime = System.currentTimeMillis();
            long[] udpRttArr;
            DatagramSocket udpSocket =null;

            try{

                DatagramPacket udpSendData = null;
                udpSendData = new DatagramPacket(contentBytes, contentBytes.length);

                // Replies longer than 1024 bytes are cut to the buffer size by receive.
                byte[] buffer = new byte[1024];
                DatagramPacket udpReceiveData = new DatagramPacket(buffer, buffer.length);

                udpSocket = new DatagramSocket();
                SocketAddress address = new InetSocketAddress(mHost, mPort);

                // Each receive blocks up to mTimeout milliseconds, then throws
                // SocketTimeoutException. The catch below takes it, which ends that round's sends
                // early.
                udpSocket.setSoTimeout(mTimeout);

                long send;
                long receive;
                while (mIsRunning){
                    if(Thread.currentThread().isInterrupted()){
                        break;
                    }

                    udpRttArr = new long[mCount];
                    String clientIp=null;
                    String clientPort=null;
                    try{
                        // The socket connects once and later rounds reuse the connection, so send
                        // needs no address in the packet.
                        if(!udpSocket.isConnected()){
                            udpSocket.connect(address);
                        }

                        for(int index=0;index<mCount;index++){
                            Thread.sleep(mInterval);
                            udpSocket.send(udpSendData);
                            // The timestamp is taken after send returns, so the measured time
                            // covers only the wait for the reply.
                            send = System.currentTimeMillis();
                            udpSocket.receive(udpReceiveData);
                            String tmp = new String( udpReceiveData.getData(),0,udpReceiveData.getLength());
                            // The reply is read as "ip:port" text. The values from the last reply
                            // containing a colon are kept, and they stay null if none did.
                            String[] info=tmp.split(":");
                            if(info.length>=2){
                                clientIp = info[0];
                                clientPort = info[1];
                            }
                            receive = System.currentTimeMillis();
                            // If a send or receive fails partway through, the rest of the array
                            // stays 0, and those entries are counted as lost below.
                            udpRttArr[index] = receive - send;
                        }
                    }catch (IOException e){
                        LogUtil.e(TAG,"send/receive IO ERROR:"+e.toString());
                    }catch (Throwable e){
                        LogUtil.e(TAG,"send/receive ERROR:"+e.toString());
                    }

                    // For example, with mCount 4 and times {12,0,8,10}: rece=3, min=8, max=12,
                    // sum=30, avg=10.000, lossRate=(4-3)*100/4=25, raw_info "12 0 8 10".
                    int min=0;
                    int max=0;
                    int rawTime;
                    float sum=0;
                    float avg=0;
                    int rece = 0;
                    int lossRate = 0;
                    try{
                        boolean firstFlg = true;
                        StringBuilder rawRet = new StringBuilder();
                        for(long i:udpRttArr){
                            rawTime = (int)i;
                            if(firstFlg){
                                rawRet.append(rawTime);
                                firstFlg = false;
                            }else{
                                rawRet.append(" ");
                                rawRet.append(rawTime);
                            }

                            if(rawTime!=0){
                                rece+=1;
                            }
                            // Zero entries are skipped, so min is the smallest nonzero time, or 0
                            // if nothing came back.
                            if(rawTime!=0&&(min>rawTime||min==0))min=rawTime;
                            if(max<rawTime)max=rawTime;
                            sum+=rawTime;
                        }

                        if(rece!=0){
                            avg = sum/rece;
                        }

                        if(mCount!=0){
                            // Integer division rounds down, so 1 reply out of 3 gives (3-1)*100/3
                            // = 66.
                            lossRate =  (mCount-rece)*100/mCount;
                        }

                        if(mCallback != null ){
                            mCallbackData.put("ip", mHost);
                            mCallbackData.put("raw_info", rawRet.toString());
                            mCallbackData.put("local_ip", clientIp);
                            mCallbackData.put("local_port",clientPort);
                            mCallbackData.put("min_rtt",String.valueOf(min));
                            mCallbackData.put("max_rtt",String.valueOf(max));
                            mCallbackData.put("avg_rtt",String.format(Locale.ENGLISH,"%.3f",avg));
                            mCallbackData.put("pkg_loss_rate",String.valueOf(lossRate));
                            mCallbackData.put("send_pkg",String.valueOf(mCount));
                            mCallbackData.put("rece_pkg",String.valueOf(rece));
                            mDetailData.put("code", resCode);
                            mDetailData.put("msg", resMsg);
                            mDetailData.put("data", mCallbackData);
                            mDetailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                            mDetailData.put("cmd", rawData.cmd);
                            mDetailData.put("type", rawData.type);
                            mJsonData.put("localTaskApi", mDetailData);
                            mCallback.notifySystemInfo(mJsonData.toString());
                        }
                    }catch (Exception e){
                        LogUtil.e(TAG,"callback data parse ERROR:"+e.toString());
                    }
                    // An interrupt during this sleep throws InterruptedException to the outer
                    // catch and ends the run.
                    Thread.sleep(mFreq);
                }

            }catch (InterruptedException e){
                // An interrupt is treated as a normal stop, so the summary reports a success code.
                resCode = ErrorCode.SUCCESS.getKey();
                resMsg = "Game stop udp detect, interrupt the monitor!";
                LogUtil.e(TAG,String.format("Exception:%s , %s", e.toString(),resMsg));
            }catch (Throwable e){
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e(TAG,String.format("Exception:%s",e.toString()));
            }finally {
                // The summary is sent before the socket is closed. A failure in either step is
                // swallowed, so run never throws.
                try {
                    reportData2Cloud();
                    if(udpSocket != null){
                        udpSocket.close();
                    }
                }catch (Throwable e){ }
            }
        }

        /**
         * Sends one summary with type "localMonitor", the task's cmd, name and parameters,
         * executeCode from resCode, an empty invokeCode, and executeTime as milliseconds since run
         * started.
         */
        private void reportData2Cloud(){
            try{
                JSONObject jsonData = new JSONObject();
                JSONObject detailData = new JSONObject();
                detailData.put("code", resCode);
                detailData.put("msg", resMsg);
                jsonData.put("localTaskApi", detailData);

                long executeTime = System.currentTimeMillis() - mStartTime;

                HashMap<String, String > msg = new HashMap<>();
                msg.put("type","localMonitor");
                msg.put("cmd", rawData.cmd);
                msg.put("name", rawData.name);
                msg.put("param",LocalTaskParam.generateJsonStr(rawData));
                msg.put("invokeCode","");
                msg.put("executeCode", String.valueOf(resCode));
                msg.put("executeTime",String.valueOf(executeTime));
                ReportBase.report("localTaskApi",msg);
            }catch (Exception e){
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                e.printStackTrace();
            }
        }

    }
}
