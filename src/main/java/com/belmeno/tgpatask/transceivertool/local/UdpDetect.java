/*
 * Runs a local UDP probe task. Validation copies host, port, count, timeout and content from the
 * parameter map into this object's fields, then a background runnable resolves the host, sends the
 * packets through NetUtil and reports the outcome. exceuteLocalTask runs checkParam before
 * queuing, and the runnable reads those shared fields only when it actually runs on the cached
 * pool. The runnable turns per-packet results into min, max and average round-trip times plus a
 * loss rate, and its finally block hands a JSON summary to the optional callback and a flat string
 * map to ReportBase.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.model.NetworkData;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The fields start as defaults that checkParam overwrites; nothing shown assigns interval, so
 * every probe passes 10 to NetUtil.
 */
public class UdpDetect implements ILocalTask {
    String host;
    int port = 80;
    String localIP;
    int localPort = 0;
    int count = 3;
    int timeout = 200;
    int interval = 10;
    
    /**
     * A successful checkParam always replaces this value, because missing or too-short content is
     * rejected.
     */
    String content = "123";

    /**
     * On a validation failure the error code is returned unchanged. On success the probe is queued
     * and SUCCESS comes back at once, so the probe's real outcome arrives only through the
     * callback and the report.
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid,VmpCallback customPipeCallback) {
        int result = this.checkParam(extraData.param);
        if(result != ErrorCode.SUCCESS.getKey())
            return result;

        AsyncTask asyncTask = new AsyncTask(extraData,uuid,customPipeCallback);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Checks run in order and stop at the first failure, so fields set by earlier checks stay
     * overwritten even when the method returns an error.
     */
    @Override
    public int checkParam(HashMap<String, String> extraData) {
        //判断是否初始化
        if(TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        //异常判断host
        if(extraData.get("host") == null || extraData.get("host").length() < 4) {
            // A host shorter than 4 characters is rejected; for example, "a.b" fails.
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else
            host = extraData.get("host");
        //异常判断port
        try{
            // A missing port makes parseInt receive null and throw, which the catch below treats
            // as an invalid port. Accepted values are 1 to 65535.
            int port = Integer.parseInt(extraData.get("port"));
            if(port > 65535 || port < 1) {
                LogUtil.e(ConfigConsts.LOG_TAG, "invalid port");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            else
                this.port = port;
        } catch(Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid port");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        //异常判断count
        try {
            // A missing count becomes 1 packet rather than the field default of 3, and the entry
            // is written into the caller's map itself.
            if(!extraData.containsKey("count"))
                extraData.put("count","1");

            // Accepted values are 1 to 200.
            int count = Integer.parseInt(extraData.get("count"));
            if(count > 200 || count < 1) {
                LogUtil.e(ConfigConsts.LOG_TAG, "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            else
                this.count = count;
        } catch(Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        //异常判断timeout
        try {
            // Timeout is optional and never fails validation. A missing or unparseable value
            // prints a stack trace, and any value outside 2 to 1499 also leaves the previous
            // timeout in place (200 on a fresh object).
            int timeout = Integer.parseInt(extraData.get("timeout"));
            if(timeout < 1500 && timeout > 1)
                this.timeout = timeout;
        }catch(Exception e) {
            e.printStackTrace();
        }
        //判断content
        if(extraData.get("content") == null || extraData.get("content").length() < 2
                || extraData.get("content").length() > 60000) {
            // Content must be 2 to 60000 characters long.
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid content");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        else
            this.content = extraData.get("content");
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * As an inner class, the runnable reads host, port, count, content, timeout and interval from
     * the enclosing instance at run time, not when it is constructed.
     */
    private class AsyncTask implements Runnable {
        private LocalTaskParam rawData;
        private String uuid;
        private VmpCallback customCallback;
        /**
         * This stays SUCCESS unless DNS fails or an exception is caught, so a run where every
         * packet is lost still reports SUCCESS.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();

        AsyncTask(LocalTaskParam rawDatas,String uuids,VmpCallback customPipeCallbacks) {
            rawData = rawDatas;
            uuid = uuids;
            customCallback = customPipeCallbacks;
        }

        /**
         * The DNS helper thread writes this field, and run() reads it after the fixed wait.
         */
        private InetAddress targetIp;

        @Override
        public void run() {
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();
            String msg = "";
            long executeTime;
            String invokeCode = "";
            String type = "type";
            String taskUuid = "taskUuid";
            long startTime = System.currentTimeMillis();// 获取当前时间

            try {
                //dns解析
                TransceiverManager.getInstance().refreshNetworkInfo();
                // Resolution runs on its own thread so that a slow lookup can be abandoned. That
                // thread is not interrupted and may keep running after the task gives up.
                Thread dnsThread = new Thread(new Runnable(){
                    @Override
                    public void run() {
                        try{
                            targetIp = InetAddress.getByName(host);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                dnsThread.start();
                // The task always waits the full 2 seconds, even if the lookup finishes sooner. A
                // lookup still running after that counts as a DNS failure, and the return still
                // passes through finally, so it is reported.
                Thread.sleep(2000);
                if(dnsThread.isAlive()) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "parse host timeout or failed");
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    msg = "detect failed response:" + "null";
                    return;
                }

                // A null here means the lookup threw; the helper thread swallows the exception.
                if (targetIp != null) {
                    //解析成功
                    ArrayList<NetworkData> results = NetUtil.sendUDPClient(
                            targetIp.getHostAddress(), port, count, content, timeout, interval);

                    // min and max stay 0 when no packet succeeds.
                    int min = 0;
                    int max = 0;
                    float avgRtt = 0.0F;
                    int total = 0;
                    int icount = 0;
                    // The loss rate is an integer percentage, so it is truncated.
                    int pkg_loss_rate = 0;
                    String rawInfo = "";
                    String rtt = "";
                    for (NetworkData network : results) {
                        // rawInfo and rtt build space-separated lists with one entry per result:
                        // "x" marks missing raw content and -1 marks a failed packet. For example,
                        // replies of 12 ms, a failure, then 30 ms give an rtt of "12 -1 30 ".
                        rawInfo = String.format(Locale.ENGLISH, "%s%s ", rawInfo, null != network.mRawContent ? network.mRawContent : "x");
                        if (!network.mResult) {
                            rtt = String.format("%s%s ", rtt, "-1");
                            continue;
                        }
                        int currentRtt = network.mRTT;
                        rtt = String.format(Locale.ENGLISH, "%s%d ", rtt, currentRtt);
                        icount++;
                        // The first successful rtt always sets min.
                        if (min > currentRtt || icount == 1)
                            min = currentRtt;
                        if (max < currentRtt)
                            max = currentRtt;
                        total += currentRtt;
                    }
                    // In that example, total is 42 and icount is 2, so avgRtt is 21.0.
                    if (0 != icount)
                        avgRtt = (float) total / icount;
                    // Loss is measured against the requested count, not the size of results. With
                    // count 3 and 2 replies, (3-2)*100/3 gives 33.
                    if (0 != count)
                        pkg_loss_rate = (count - icount) * 100 / count;

                    // All metrics are stored as strings. On DNS failure, callbackData stays empty.
                    callbackData.put("ip", targetIp.getHostAddress());
                    callbackData.put("raw_info", rtt);
                    callbackData.put("raw_response", rawInfo);
                    callbackData.put("min_rtt", String.valueOf(min));
                    callbackData.put("max_rtt", String.valueOf(max));
                    callbackData.put("avg_rtt", String.valueOf(avgRtt));
                    callbackData.put("pkg_loss_rate", String.valueOf(pkg_loss_rate));
                    callbackData.put("send_pkg", String.valueOf(count));
                    callbackData.put("rece_pkg", String.valueOf(icount));
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("remote server response: %s", rawInfo));
                } else {
                    //未解析到域名ip，UDP协议解析失败
                    LogUtil.e(ConfigConsts.LOG_TAG, "parse host timeout or failed");
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    msg = "detect failed response:" + "null";
                }
            } catch (Exception e) { //本地探测发生未知异常
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                msg = e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
            } finally {
                //执行结束，收集数据并上报
                try {
                    // This block runs after success, after the early DNS-timeout return and after
                    // a caught exception. Each run therefore yields one callback and one report
                    // unless building them throws.
                    detailData.put("code", resCode);
                    detailData.put("msg", msg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", detailData);
                    if(customCallback != null)
                        customCallback.notifySystemInfo(jsonData.toString());

                    // Elapsed time includes the fixed 2-second DNS wait, so it is at least 2000 ms
                    // after that wait completes.
                    executeTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> result = new HashMap<>();
                    result.put(type,rawData.type);
                    result.put("cmd", rawData.cmd);
                    result.put("name", rawData.name);
                    result.put("param", LocalTaskParam.generateJsonStr(rawData));
                    result.put(taskUuid, uuid);
                    // invokeCode is always empty in this task.
                    result.put("invokeCode", invokeCode);
                    result.put("executeCode",String.valueOf(resCode));
                    result.put("executeTime",String.valueOf(executeTime));
                    result.put("executeResult",callbackData.toString());
                    // The report repeats the callback's status, adds the task identity and elapsed
                    // time, and carries the metrics as a JSON string under executeResult.
                    ReportBase.report("localTaskApi", result);
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
