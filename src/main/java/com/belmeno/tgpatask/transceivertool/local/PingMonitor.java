/*
 * Pings one IP address over and over on a background thread, and reports each round's round-trip
 * times along with network and QoS context. The two public startMonitor overloads load the socket
 * timeout, send count and send interval from the ICMP control config into the instance fields.
 * They then call the private startMonitor, which checks its input, registers the network change
 * monitor and starts the worker. The worker pings, fills the shared msg map, passes the raw RTT
 * string to the callback and the map to ReportBase, then sleeps out the rest of the freq period.
 * stopMonitor clears the flag, interrupts the worker, drops its reference and unregisters the
 * network change monitor.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.IcmpConfig;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor;

import java.util.HashMap;

public class PingMonitor {
    private static final String TAG = ConfigConsts.LOG_TAG;
    private Thread pingWorkerThread = null;
    /**
     * Set before the worker starts, and cleared by stopMonitor or by a failed start; the worker
     * checks it before each round.
     */
    private boolean runningFlag = false;
    private int soTimeout = 500 ;
    private int sendCount = 1 ;
    private int sendInterval = 50 ;
    /**
     * Period of one round in milliseconds, used as the sleep target. The open-ended overload may
     * replace it with the config value.
     */
    private int freq = 1000;
    private String rttEventId = "";
    /**
     * Reused for every round: it is cleared and refilled each time rather than recreated.
     */
    HashMap<String, String> msg=new HashMap<>();
    private String monitorEventId = "";

    /**
     * Bounded monitor, reported as "qosEffectMonitor". Uses the freq argument, not the config
     * frequency. Config values overwrite the fields for good, so a later call with no ICMP config
     * reuses them.
     */
    public int startMonitor (final String ip, final int duration,final int freq, final String extendData, final VmpCallback vmpCallback) {
        IcmpConfig icmpConfig = TransceiverManager.getInstance().getControlConfig().getIcmpConfig();
        if(icmpConfig != null) {
            soTimeout = icmpConfig.getSoTimeout();
            sendCount = icmpConfig.getSendCount();
            sendInterval = icmpConfig.getSendInterval();
        }
        return startMonitor(ip, extendData, sendCount, sendInterval, soTimeout, duration, freq, "qosEffectMonitor", vmpCallback);
    }

    /**
     * Open-ended monitor, reported as "pingMonitor". A duration of -1 turns off the time limit, so
     * only stopMonitor ends it.
     */
    public int startMonitor (final String ip, final String extendData, final VmpCallback vmpCallback) {
        IcmpConfig icmpConfig = TransceiverManager.getInstance().getControlConfig().getIcmpConfig();
        if(icmpConfig != null) {
            soTimeout = icmpConfig.getSoTimeout();
            sendCount = icmpConfig.getSendCount();
            sendInterval = icmpConfig.getSendInterval();
            freq = icmpConfig.getFreq();
        }
        return startMonitor(ip, extendData, sendCount, sendInterval, soTimeout, -1, freq, "pingMonitor", vmpCallback);
    }

    /**
     * Returns an ErrorCode key: init invalid if there is no app context, task invalid for an empty
     * ip, unknown failure if starting throws, otherwise SUCCESS. A start while a worker is alive
     * also returns SUCCESS.
     */
    private int startMonitor (final String ip, final String extendData, final int sendCount, final int sendInterval, final int soTimeout, final int duration,final int freq, final String eventName, final VmpCallback vmpCallback) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(TAG, "[PingMonitor.startMonitorMix]please init");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        if (ip.length()<1) {
            LogUtil.e(TAG, "[PingMonitor.startMonitorMix]param is invalid");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if(pingWorkerThread!=null ) {
            LogUtil.e(TAG, "[PingMonitor.startMonitorMix] pingWorkerThread is not null;" + "" +
                    " pingWorkerThread.isAlive:" + pingWorkerThread.isAlive());
        } else {
            LogUtil.e(TAG, "[PingMonitor.startMonitorMix] pingWorkerThread is null");
        }
        // A fresh monitor UUID is made on every start, and it ties all of this run's reports
        // together.
        this.rttEventId = TransceiverManager.getInstance().rttEventId;
        this.monitorEventId = CosSigUtil.getUUID();
        try {
            // Only one live worker per instance; a second start just logs.
            if (pingWorkerThread != null && pingWorkerThread.isAlive()){
                LogUtil.e(TAG, "[PingMonitor.startMonitorMix] tranceiverPingMonitor任务线程正在运行，请先结束当前探测任务再发起。");
            } else {
                runningFlag = true;
                // Captured once, so the duration check measures from the start of the monitor, not
                // from each round.
                final long monitorStartTime = System.currentTimeMillis();
                pingWorkerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The identity check also stops a worker whose reference stopMonitor has
                        // set to null, even if a later start has set runningFlag back to true.
                        while (runningFlag && pingWorkerThread == Thread.currentThread()) {
                            long startTime = System.currentTimeMillis();
                            // A duration (seconds) of 0 or more ends the monitor once it has passed
                            // since the start.
                            if (duration >=0 &&
                                    monitorStartTime / 1000 + duration < System.currentTimeMillis() / 1000) {
                                // Needed here because stopMonitor returns early once the thread is
                                // dead and would not unregister. Both sides are whole seconds: a
                                // start at 10.9 s with duration 5 gives 10+5, which is below
                                // now/1000 from 16.0 s on, about 5.1 s after start.
                                NetworkChangeMonitor.getInstance().unregister();
                                break;
                            }

                            // Each round sends the same fixed payload bytes with the configured
                            // count, interval and timeout.
                            String costTime = NativeManager.getInstance().ping(ip,"123456".getBytes(),sendCount,sendInterval,soTimeout);
                            // A result with no ";" or "." is replaced by one entry per send. For
                            // example, with sendCount 3, a null result becomes "-1;-1;-1;", and a
                            // result holding "-10" becomes "-10;-10;-10;".
                            if(costTime == null || !costTime.contains(";") || !costTime.contains(".")){
                                StringBuilder tempCostTime = new StringBuilder();
                                if(costTime != null && costTime.contains("-10")) {
                                    for (int i = 0; i < sendCount; i++) {
                                        tempCostTime.append("-10;");
                                    }
                                } else {
                                    for (int i = 0; i < sendCount; i++) {
                                        tempCostTime.append("-1;");
                                    }
                                }
                                costTime = tempCostTime.toString();
                            }
                            long endTime = System.currentTimeMillis();
                            // These four are always reported as empty strings.
                            String cid = "";
                            String dbm = "";
                            String wifi = "";
                            String lbs = "";

                            if (vmpCallback != null) {
                                // The callback gets the raw RTT string on the worker thread before
                                // the report is built.
                                vmpCallback.notifySystemInfo(costTime);
                            }

                            // Every key is first set to "", so each report carries the same key
                            // set even when a source below is null.
                            msg.clear();
                            msg.put("ip","");
                            msg.put("rtt","");
                            msg.put("cid","");
                            msg.put("dbm","");
                            msg.put("wifi","");
                            msg.put("lbs","");
                            msg.put("monitorUuid","");
                            msg.put("qosEventId","");
                            msg.put("qosTag","");
                            msg.put("rttEventId","");
                            msg.put("hasIpQos","");
                            msg.put("hasDeviceQos","");
                            msg.put("netprottype","");
                            msg.put("netaccesstype","");
                            msg.put("netChange","");
                            msg.put("extendData", "");


                            if (ip != null) {
                                msg.put("ip",ip);
                            }
                            if (costTime != null) {
                                msg.put("rtt",costTime);
                            }
                            msg.put("cid",cid);
                            msg.put("dbm",dbm);
                            msg.put("wifi",wifi);
                            msg.put("lbs",lbs);
                            if (monitorEventId != null) {
                                msg.put("monitorUuid",monitorEventId);
                            }
                            if (QosService.getInstance().getQosEventId(ip) != null) {
                                msg.put("qosEventId",QosService.getInstance().getQosEventId(ip));
                            }
                            if (QosService.getInstance().getQosEventTag() != null) {
                                msg.put("qosTag",QosService.getInstance().getQosEventTag());
                            }
                            if (rttEventId != null) {
                                msg.put("rttEventId",rttEventId);
                            }
                            if (String.valueOf(QosService.getInstance().isQosByIp(ip)) != null) {
                                msg.put("hasIpQos",String.valueOf(QosService.getInstance().isQosByIp(ip)));
                            }
                            if (String.valueOf(QosService.getInstance().isQosByDevice()) != null) {
                                msg.put("hasDeviceQos",String.valueOf(QosService.getInstance().isQosByDevice()));
                            }
                            if (TransceiverManager.getInstance().netprottype != null) {
                                msg.put("netprottype", TransceiverManager.getInstance().netprottype);
                            }
                            if (TransceiverManager.getInstance().netaccesstype != null) {
                                msg.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                            }
                            // The change window runs from one second before the round began to the
                            // end of the ping.
                            if (NetworkChangeMonitor.getInstance().getNetworkChangeInfo(startTime-1000, endTime) != null) {
                                msg.put("netChange", NetworkChangeMonitor.getInstance().getNetworkChangeInfo(startTime-1000, endTime));
                            }

                            if (extendData != null) {
                                msg.put("extendData", extendData);
                            }

                            ReportBase.report(eventName,msg);

                            // Keeps rounds about freq ms apart. For example, with freq 1000 and a
                            // round of 300 ms, it sleeps 700 ms; a round over 1000 ms starts the
                            // next one at once.
                            long restTime = freq - (System.currentTimeMillis() - startTime);
                            if (restTime > 0) {
                                try {
                                    Thread.sleep(restTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }, "tranceiverPingMonitor");
                // Registered before the thread starts so changes during the first round are
                // recorded. stopMonitor, or the worker once its duration has passed, unregisters it.
                NetworkChangeMonitor.getInstance().register();
                pingWorkerThread.start();
                LogUtil.e(TAG, "[PingMonitor.startMonitorMix] tranceiverPingMonitor任务线程开启成功");
            }
        } catch (Exception e) {
            // The flag is reset so nothing is left marked as running after a failed start.
            runningFlag = false;
            LogUtil.e(TAG, String.format("[PingMonitor.startMonitorMix] tranceiverPingMonitor任务线程开启出现异常，error: %s", e.toString()));
            return ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    public int stopMonitor() {
        // Nothing is running, so the network change monitor is not touched here.
        if (pingWorkerThread == null || (!pingWorkerThread.isAlive())) {
            LogUtil.i(TAG, "PingMonitor线程并没有被开启或者已经退出");
            return ErrorCode.SUCCESS.getKey();
        }

        runningFlag = false;
        try {
            pingWorkerThread.interrupt();
            // Dropping the reference fails the worker's identity check, so it exits even if it is
            // not asleep.
            pingWorkerThread = null;
            NetworkChangeMonitor.getInstance().unregister();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i(TAG, "PingMonitor关闭出现异常");
            return ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        }
        LogUtil.i(TAG, "PingMonitor关闭成功");
        return ErrorCode.SUCCESS.getKey();
    }
}
