/*
 * Tracks carrier QoS (network acceleration) sessions per IP address in a process-wide singleton,
 * keeps them in a JSON file in the app's external files directory, and calls a backend host to
 * start, query and stop them. startQosApp and stopQosApp check their task synchronously, then run
 * the network work on a new thread and push a JSON result through the manager's
 * signalPipeCallback. Starting checks the network type, may refresh a security token, tears down
 * any earlier session for the IP, optionally pings it, posts a strategy request, records the
 * returned sessions through addQosInfo and may start a PingMonitor. ipQoSInfoMap is the shared
 * state; rsyncQosRecord rewrites the file from it and clearHistoryQos cancels what that file
 * holds.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.DateUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QosService {
    /**
     * Maps an IP to the uuid from the latest successful start response. cancelQosAll and
     * clearHistoryQos swap in a new map instead of clearing this one.
     */
    private HashMap<String, String> qosEventIdMap = new HashMap<>();
    /**
     * Tag from the most recent start response. It is one value for all IPs, so the last start
     * wins.
     */
    private String qosEventTag = "";
    /**
     * Active sessions keyed by IP, taken from the server's qosIpInstanceIdMap keys. Each value
     * holds correlationId, qosType and endTimeStamp in epoch seconds. It is the only source
     * rsyncQosRecord writes to the file.
     */
    private HashMap<String, JSONObject> ipQoSInfoMap = new HashMap<>();
    /**
     * One PingMonitor per IP, created by startQosApp when the server asks for it. It is replaced
     * on a restart for the same IP and stopped in cancelQosAll.
     */
    private HashMap<String, PingMonitor> ipPingMonitorInfoMap = new HashMap<>();
    /**
     * The "result" field of the last token response. It stays empty until refreshSecurityToken
     * succeeds, and a failed refresh keeps the old value.
     */
    private String securityToken = "";
    /**
     * A random UUID with dashes removed, in uppercase, giving 32 hex characters. It is regenerated
     * with every token and is null before the first one.
     */
    private String nonce;
    /**
     * UTC-style timestamp string taken together with the token and nonce, so all three describe
     * the same refresh.
     */
    private String mdatetime;

    private static class QosServiceInstance {
        /**
         * Holder-class idiom: the instance is built on the first getInstance call, and the JVM's
         * class initialisation makes that construction happen once.
         */
        private static final QosService INSTANCE = new QosService();
    }

    public String getQosEventId(String ip) {
        // Returns null when no start has recorded a uuid for this IP.
        return qosEventIdMap.get(ip);
    }

    public String getQosEventTag() {
        return qosEventTag;
    }

    public void setQosEventId(String ip, String eventId) {
        qosEventIdMap.put(ip, eventId);
    }

    public void setQosEventTag(String eventTag) {
        qosEventTag = eventTag;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public static QosService getInstance() {
        return QosServiceInstance.INSTANCE;
    }

    // Cancels the still-active records left in the local file, then resets the file
    public void clearHistoryQos() {
        // The path is built the same way as in rsyncQosRecord, so this reads exactly the file that
        // method writes.
        String qosLocFile = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
        // When the file is absent nothing happens at all, and the in-memory event id and tag are
        // left as they are.
        if (FileUtil.checkFileExsits(qosLocFile)) {
            LogUtil.i(ConfigConsts.LOG_TAG, "try to init qos record by file");
            try {
                String res2Read = FileUtil.getStringFromFile(qosLocFile);
                JSONObject tmpRes = new JSONObject(res2Read);
                JSONObject qosCfg = tmpRes.getJSONObject("qos");
                JSONArray qosRecord = qosCfg.getJSONArray("record");
                // Seconds, to match the endTimeStamp that addQosInfo stores.
                long curtTime = System.currentTimeMillis() / 1000;
                for (int i = 0; i < qosRecord.length(); i++) {
                    // This read sits outside the inner try. A record without endTimeStamp
                    // therefore jumps to the outer catch and skips every later record, though the
                    // finally block still resets the file.
                    long endTimeStamp = qosRecord.getJSONObject(i).getLong("endTimeStamp");
                    try {
                        String correlationId = qosRecord.getJSONObject(i).getString("correlationId");
                        String qosType = qosRecord.getJSONObject(i).getString("qosType");
                        // Only unexpired records with a non-empty id and type are cancelled. For
                        // example, endTimeStamp 1000 with curtTime 1200 is skipped. The cancel
                        // call is evaluated as a format argument, so the server's result code ends
                        // up in the log line.
                        if ((endTimeStamp > curtTime) && (!correlationId.equals("")) && (!qosType.equals(""))) {
                            LogUtil.i(ConfigConsts.LOG_TAG, String.format("[qos delete]%s %s %s", "ip:" + qosRecord.getJSONObject(i).getString("ip"),
                                    correlationId, cancelQosByCorrelationId(correlationId, qosType)));
                        }
                    } catch (Exception e) {
                        // Reading "ip" again here can itself throw, and that sends control to the
                        // outer catch.
                        LogUtil.e(ConfigConsts.LOG_TAG, "ip:" + qosRecord.getJSONObject(i).getString("ip") + ",error:" + e.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            } finally {
                try {
                    // Runs whether parsing succeeded or not, so stored records get at most one
                    // cancel attempt. ipQoSInfoMap is not touched here.
                    FileUtil.saveFile(qosLocFile, "{}");
                    qosEventIdMap = new HashMap<>();
                    qosEventTag = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                }
            }
        }
    }


    public boolean isQosByIp(String ip) {
        // Not declared synchronized, unlike the other map readers. It compares endTimeStamp × 1000
        // with the current milliseconds: 1700000000 becomes 1700000000000 ms. An unknown IP or a
        // malformed entry gives false.
        if (ipQoSInfoMap.containsKey(ip)) {
            try {
                long endTimeStamp = ipQoSInfoMap.get(ip).getLong("endTimeStamp") * 1000;
                long currentTimeStamp = System.currentTimeMillis();
                return currentTimeStamp < endTimeStamp;
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            }
        }
        return false;
    }

    /**
     * Returns true as soon as any entry is unexpired. The first entry that fails to parse returns
     * false at once, so with mixed entries the answer depends on the HashMap's iteration order.
     */
    public synchronized boolean isQosByDevice() {
        Set<String> keys = ipQoSInfoMap.keySet();
        for (String key : keys) {
            try {
                //end timestamp
                long endTimeStamp = ipQoSInfoMap.get(key).getLong("endTimeStamp") * 1000;
                //current timestamp
                long currentTimeStamp = System.currentTimeMillis();
                if (currentTimeStamp < endTimeStamp)
                    return true;
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                return false;
            }
        }
        return false;
    }

    /**
     * Calls the configured token URL with 3-second timeouts and reports the call under
     * "qosApiMonitor" with its cost in milliseconds.
     */
    public boolean refreshSecurityToken() {
        HashMap<String, String> reportData = new HashMap<>();
        reportData.put("function", "qos189gettoken");
        reportData.put("method", "GET");
        long startTime = System.currentTimeMillis();
        String securityTokenUrl = TransceiverManager.getInstance().getControlConfig().getQosConfig().getSecurityTokenUrl();
        HttpUtil get = new HttpUtil();
        get.setmConnectTimeout(3000);
        get.setmReadTimeout(3000);
        String response = get.get(securityTokenUrl);
        reportData.put("costTime", String.valueOf(System.currentTimeMillis() - startTime));
        if (response == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "response is null");
            reportData.put("respMsg", "");
            reportData.put("respCode", "");
            ReportBase.report("qosApiMonitor", reportData);
            return false;
        } else {
            LogUtil.i(ConfigConsts.LOG_TAG, "response is received");
            // Recorded as "200" whenever any body came back, without inspecting it.
            reportData.put("respCode", "200");
            reportData.put("respMsg", response);
            ReportBase.report("qosApiMonitor", reportData);
        }
        try {
            JSONObject rsp = new JSONObject(response);
            // Success needs a "result" key. A body that is not JSON, or has no result, falls
            // through to false.
            if (rsp.has("result")) {
                securityToken = rsp.getString("result");
                nonce = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                mdatetime = DateUtil.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss'Z'");
                return true;
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        }
        return false;
    }

    /**
     * Asks the server whether a session is live. It posts {"instanceId":[id],"qosType":type} to
     * QUERY_QOS with 10-second timeouts and returns true only when code is 0 and
     * data[correlationId] equals "success". Callers send a cancel only after this returns true.
     */
    private boolean queryQosByCorrelationId(String correlationId, String qosType) {
        String response;
        ArrayList<String> correlationIdList = new ArrayList<>();
        correlationIdList.add(correlationId);
        String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), ConfigConsts.QUERY_QOS);
        HttpUtil http = new HttpUtil();
        http.setmConnectTimeout(10 * 1000);
        http.setmReadTimeout(10 * 1000);
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // The list always holds exactly the one id added above.
            for (String tmp : correlationIdList) {
                jsonArray.put(tmp);
            }
            jsonObject.put("instanceId", jsonArray);
            jsonObject.put("qosType", qosType);
            response = http.post(url, jsonObject.toString());
            if (response == null) {
                return false;
            }
            JSONObject res = new JSONObject(response);
            int code = res.getInt("code");
            if (code == 0) {
                JSONObject data = res.getJSONObject("data");
                // getString throws when the id is missing from data; the catch turns that into
                // false.
                String status = data.getString(correlationId);
                if (status.equals("success")) {
                    return true;
                }
            }
        } catch (Exception e) {
            String str = String.format("correlationId=[%s]拆除异常, message=[%s]",
                    correlationIdList.toString(), e.toString());
            LogUtil.e(ConfigConsts.LOG_TAG, str);
        }
        return false;
    }

    /**
     * Resets the event id and tag before the empty check, so they are cleared even when nothing is
     * active. With both maps empty it still rewrites the file with an empty record list.
     */
    public synchronized void cancelQosAll() {
        qosEventTag = "";
        qosEventIdMap = new HashMap<>();
        if (ipQoSInfoMap.size() <= 0 && ipPingMonitorInfoMap.size() <= 0) {
            rsyncQosRecord();
            return;
        }
        JSONObject cancelQoSResultObj = new JSONObject();
        // Each cancel is a blocking HTTP call with up to 10 s to connect and 10 s to read, made
        // while holding the instance lock. Other synchronized methods and the ping-monitor setup
        // block wait for it.
        for (Map.Entry<String, JSONObject> entry : ipQoSInfoMap.entrySet()) {
            JSONObject qosInfo = entry.getValue();
            try {
                String result = cancelQosByCorrelationId(qosInfo.getString("correlationId"), qosInfo.getString("qosType"));
                cancelQoSResultObj.put(entry.getKey(), result);
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    // "-3" marks an entry whose stored JSON lacked an id or type. "-2" comes from
                    // cancelQosByCorrelationId when there is no response or an error; any other
                    // value is the server's code.
                    cancelQoSResultObj.put(entry.getKey(), "-3");
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                }
            }
        }
        Set<String> ipSet = ipPingMonitorInfoMap.keySet();
        // Monitors are stopped before the map is cleared, so none keeps running with no reference
        // left to it.
        for (String ip : ipSet) {
            if (ipPingMonitorInfoMap.get(ip) != null)
                ipPingMonitorInfoMap.get(ip).stopMonitor();
        }
        LogUtil.i(ConfigConsts.LOG_TAG, "cancelQoSResult:" + cancelQoSResultObj.toString());
        // Both maps are cleared whatever each cancel returned, so a failed cancel is not retried
        // from local state.
        ipQoSInfoMap.clear();
        ipPingMonitorInfoMap.clear();
        rsyncQosRecord();
    }

    /**
     * Wraps a single id into a list so both callers share one request builder.
     */
    private String cancelQosByCorrelationId(String correlationId, String qosType) {
        ArrayList<String> correlationIdList = new ArrayList<>();
        correlationIdList.add(correlationId);
        return cancelQosByCorrelationId(correlationIdList, qosType);
    }

    /**
     * Posts to STOP_QOS with the same body shape as the query call and returns the server's "code"
     * as a string. It returns "-2" for a null response or any exception, including a missing code
     * field.
     */
    private String cancelQosByCorrelationId(ArrayList<String> correlationIdList, String qosType) {
        String response;
        String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), ConfigConsts.STOP_QOS);
        HttpUtil http = new HttpUtil();
        http.setmConnectTimeout(10 * 1000);
        http.setmReadTimeout(10 * 1000);
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (String item : correlationIdList) {
                jsonArray.put(item);
            }
            jsonObject.put("instanceId", jsonArray);
            jsonObject.put("qosType", qosType);
            response = http.post(url, jsonObject.toString());
            if (response == null) {
                return "-2";

            }
            JSONObject res = new JSONObject(response);
            int code = res.getInt("code");
            return String.valueOf(code);
        } catch (Exception e) {
            String str = String.format("correlationId=[%s]拆除异常, message=[%s]",
                    correlationIdList.toString(), e.toString());
            LogUtil.e(ConfigConsts.LOG_TAG, str);
            return "-2";
        }
    }

    public String getNonce() {
        return nonce;
    }

    public String getMdatetime() {
        return mdatetime;
    }

    /**
     * Rebuilds the whole file from ipQoSInfoMap as {"qos":{"record":[{ip, correlationId, qosType,
     * endTimeStamp}]}}, the layout clearHistoryQos reads back. Synchronized callers reach it while
     * already holding the lock, which Java allows because the lock is reentrant.
     */
    private synchronized void rsyncQosRecord() {
        String qosLocFile = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
        FileUtil.createFile(qosLocFile);
        if (!FileUtil.checkFileExsits(qosLocFile))
            FileUtil.createFile(qosLocFile);
        try {
            LogUtil.i(ConfigConsts.LOG_TAG, "try to init qos record by file");
            JSONObject res2Write = new JSONObject();
            JSONObject qosCfg = new JSONObject();
            JSONArray qosRecord = new JSONArray();
            Set<String> keys = ipQoSInfoMap.keySet();
            for (String ip : keys) {
                JSONObject item = new JSONObject();
                item.put("ip", ip);
                item.put("correlationId", ipQoSInfoMap.get(ip).getString("correlationId"));
                item.put("qosType", ipQoSInfoMap.get(ip).getString("qosType"));
                item.put("endTimeStamp", ipQoSInfoMap.get(ip).getString("endTimeStamp"));
                qosRecord.put(item);
            }
            qosCfg.put("record", qosRecord);
            res2Write.put("qos", qosCfg);
            // If any entry throws before this point, the earlier file content stays in place.
            FileUtil.saveFile(qosLocFile, res2Write.toString());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        }
    }

    public int stopQosApp(LocalTaskParam taskParam) {
        // An IP shorter than 4 characters, such as "1.1", is rejected. The IP is only validated:
        // cancelQosAll below cancels every tracked IP, not just this one.
        if (taskParam.param.get("ip") == null || taskParam.param.get("ip").length() < 4) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
            LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能无法开启，qos云控未开启");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }
        final LocalTaskParam task = taskParam;
        // The caller gets SUCCESS once the thread starts. The outcome of the cancel goes only
        // through the callback.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                QosService.getInstance().cancelQosAll();
                try {
                    if (TransceiverManager.getInstance().signalPipeCallback != null) {
                        JSONObject respJsonData = new JSONObject();
                        JSONObject dataObj = new JSONObject();
                        // Computed after cancelQosAll has emptied the map, so it comes out false
                        // unless a start adds an entry in between.
                        dataObj.put("qosState", QosService.getInstance().isQosByDevice());
                        dataObj.put("qosStartUnixTimestamp", 0);
                        dataObj.put("qosDuration", 0);
                        dataObj.put("qosTag", "");
                        dataObj.put("qosUuid", "");
                        respJsonData.put("code", "0");
                        respJsonData.put("msg", "ok");
                        respJsonData.put("param", LocalTaskParam.generateJsonStr(task));
                        respJsonData.put("data", dataObj);
                        respJsonData.put("cmd", task.cmd);
                        JSONObject respJsonPipe = new JSONObject();
                        respJsonPipe.put("localTaskApi", respJsonData);
                        TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(respJsonPipe.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.i(ConfigConsts.LOG_TAG, e.toString());
                }
            }
        });
        thread.start();
        return ErrorCode.SUCCESS.getKey();
    }

    public synchronized ArrayList<String> addQosInfo(HashMap<String, String> info, int qosTime) {
        // qosTime is in seconds and must be within 1..3600. A null or empty map returns null,
        // which callers tell apart from an empty result list.
        if (info == null || info.size() < 1 || qosTime < 1 || qosTime > 3600) {
            LogUtil.e(ConfigConsts.LOG_TAG, "check param failed");
            return null;
        }
        ArrayList<String> accRes = new ArrayList<>();
        Set<String> keys = info.keySet();
        for (String key : keys) {
            // End is now + qosTime − 30 seconds, so local state treats the session as over 30 s
            // early. For example, now 1000 and qosTime 600 give 1570. With qosTime 20 the end is
            // already in the past, so isQosByIp reports false straight away.
            long endTimeStamp = System.currentTimeMillis() / 1000 + qosTime - 30;
            JSONObject json = new JSONObject();
            try {
                json.put("correlationId", info.get(key));
                json.put("qosType", TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType());
                json.put("endTimeStamp", endTimeStamp);
                // Overwrites any earlier entry for the same IP without cancelling its server
                // session.
                ipQoSInfoMap.put(key, json);
                accRes.add(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        rsyncQosRecord();
        return accRes;
    }

    public synchronized void clearQosByIp(String ip) {
        // Sends a cancel only when the query reports the session is still live. The entry is
        // removed and the file rewritten even when the query or cancel fails.
        if (ipQoSInfoMap.containsKey(ip)) {
            try {
                if (queryQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"), ipQoSInfoMap.get(ip).getString("qosType")))
                    cancelQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"), ipQoSInfoMap.get(ip).getString("qosType"));
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("clear ip history error:%s", e.toString()));
            }
            ipQoSInfoMap.remove(ip);
            rsyncQosRecord();
        }
    }

    public int startQosApp(LocalTaskParam taskParam) {
        // Read before the null check. The length call below is protected because the null test
        // short-circuits first.
        final String ip2 = taskParam.param.get("ip");
        String duration = "";
        if (taskParam.param.containsKey("duration")) {
            duration = taskParam.param.get("duration");
        }
        final String finalDuration = duration;
        if (taskParam.param.get("ip") == null || ip2.length() < 4) {
            LogUtil.e(ConfigConsts.LOG_TAG, "startQosApp invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        // Configuration failures are returned synchronously as error codes. Everything after the
        // thread starts is reported only through the callback and ReportBase.
        if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，qos云控未开启");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }
        if (TransceiverManager.getInstance().getControlConfig().getQosConfig() == null) {
            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，qos配置获取失败");
            return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
        }
        if (TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType().equals("")) {
            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，qosType为空");
            return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final LocalTaskParam task = taskParam;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each early return sets eventCode and msg first, so the finally block reports why
                // the task stopped.
                String eventCode = ErrorCode.SUCCESS.getKeyStr();
                String msg = "";
                JSONObject respJsonData = new JSONObject();
                HashMap<String, String> reportData = new HashMap<>();
                JSONObject dataObj = new JSONObject();
                try {
                    // Prefilled with the current state, so even failed responses carry qosState
                    // and empty session fields.
                    dataObj.put("qosState", QosService.getInstance().isQosByDevice());
                    dataObj.put("qosStartUnixTimestamp", 0);
                    dataObj.put("qosDuration", "");
                    dataObj.put("qosTag", "");
                    dataObj.put("qosUuid", "");
                    TransceiverManager.getInstance().refreshNetworkInfo();
                    // Only "4G" or "5G" pass. If netaccesstype is null, equals throws and the
                    // outer catch reports ERROR_PARAM_TASK_INVALID.
                    if (!TransceiverManager.getInstance().netaccesstype.equals("4G") && !TransceiverManager.getInstance().netaccesstype.equals("5G")) {
                        msg = "startQosApp qosService功能无法开启，当前没有使用4G或者5G网络";
                        eventCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                        reportData.put("eventcode", eventCode);
                        LogUtil.i(ConfigConsts.LOG_TAG, msg);
                        return;
                    }
                    String qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();
                    // Q_CLOUD_QOS refreshes the token but ignores the result. CMCC_QOS needs no
                    // token. CTCC_QOS aborts when the refresh fails, and any other type aborts.
                    switch (qosType) {
                        case ConfigConsts.Q_CLOUD_QOS:
                            QosService.getInstance().refreshSecurityToken();
                            break;
                        case ConfigConsts.CMCC_QOS:
                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能开启，qosType:[" + qosType + "]");
                            break;
                        case ConfigConsts.CTCC_QOS:
                            boolean res = QosService.getInstance().refreshSecurityToken();
                            if (!res) {
                                msg = "startQosApp qosService功能无法开启，当前没有使用电信4G网络，获取token失败";
                                eventCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                                reportData.put("eventcode", eventCode);
                                LogUtil.i(ConfigConsts.LOG_TAG, msg);
                                return;
                            } else {
                                LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能开启，qosType:[" + qosType + "], 当前正在使用电信4G网络");
                            }
                            break;
                        default:
                            msg = "startQosApp qosService功能无法开启，qosType:[" + qosType + "] is incorrect";
                            eventCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                            reportData.put("eventcode", eventCode);
                            LogUtil.i(ConfigConsts.LOG_TAG, msg);
                            return;
                    }
                    // Same teardown as clearQosByIp, done inline: any earlier session for this IP
                    // is queried, cancelled if live, and dropped before a new one is requested.
                    if (QosService.this.ipQoSInfoMap.containsKey(ip2)) {
                        try {
                            if (QosService.this.queryQosByCorrelationId(QosService.this.ipQoSInfoMap.get(ip2).getString("correlationId"), QosService.this.ipQoSInfoMap.get(ip2).getString("qosType")))
                                QosService.this.cancelQosByCorrelationId(QosService.this.ipQoSInfoMap.get(ip2).getString("correlationId"), QosService.this.ipQoSInfoMap.get(ip2).getString("qosType"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtil.e(ConfigConsts.LOG_TAG, String.format("startQosApp clear ip history error:%s", e.toString()));
                        }
                        QosService.this.ipQoSInfoMap.remove(ip2);
                        QosService.this.rsyncQosRecord();
                    }
                    boolean detect = TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect();
                    ArrayList<String> netData = new ArrayList<>();
                    if (detect) {
                        if (TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0 && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0) {
                            try {
                                // Integer division gives the ping count. For example, duration
                                // 5000 and freq 1000 give 5 pings; duration 500 gives 0 and no
                                // probe. A probe failure leaves netData empty and the start
                                // continues.
                                int detectCount = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() / TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                                if (detectCount > 0) {
                                    String res = NativeManager.getInstance().ping(ip2, "123456789012345678".getBytes(), detectCount, TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq(), TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectTimeout());
                                    netData.add(res);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.e(ConfigConsts.LOG_TAG, String.format("startQosApp prepare netData error:%s", e.toString()));
                            }
                        }
                    }
                    // The request always carries exactly this one IP, with the requested duration
                    // (possibly "") as its only extra data.
                    ArrayList<String> ip = new ArrayList<String>();
                    ip.add(ip2);
                    // Overwritten just below when the manager has a network type.
                    reportData.put("netaccesstype", "");
                    if (TransceiverManager.getInstance().netaccesstype != null)
                        reportData.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                    reportData.put("ip", ip.toString());
                    reportData.put("netData", netData.toString());
                    reportData.put("dbm", "");
                    reportData.put("cid", "");
                    ArrayList<String> exterData = new ArrayList<>();
                    exterData.add(finalDuration);
                    QosStrategyReq qosStrategyReq = new QosStrategyReq(ip, netData, exterData);
                    HttpUtil httpUtil = new HttpUtil();
                    httpUtil.setmConnectTimeout(10 * 1000);
                    httpUtil.setmReadTimeout(10 * 1000);
                    String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), ConfigConsts.START_QOS);
                    // Posted to START_QOS on the base host with 10-second timeouts.
                    String qosStrategyResp = httpUtil.post(urlPath, qosStrategyReq.generatePostParam());
                    if (qosStrategyResp == null) {
                        msg = "startQosApp enq qos server response is null";
                        eventCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr();
                        reportData.put("eventcode", eventCode);
                        LogUtil.e(ConfigConsts.LOG_TAG, msg);
                        return;
                    } else {
                        LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp enq qos server response is " + qosStrategyResp);
                        boolean isOpenPingMonitor = false;
                        String uuid = "";
                        String qosTag = "";
                        int qosDuration = 0;
                        int pingMonitorDuration = 0;
                        int pingMonitorFreq = 0;
                        ArrayList<String> qosListReal = new ArrayList<>();
                        HashMap<String, String> qosIpInstanceIdMap = new HashMap<>();
                        try {
                            JSONObject jsonObject = new JSONObject(qosStrategyResp);
                            // A missing code, a non-zero code or a missing data object leaves
                            // every default in place: empty uuid, duration 0, no sessions and no
                            // monitor. The task is still reported as success.
                            if (jsonObject.has("code")) {
                                if (jsonObject.getInt("code") == 0 && jsonObject.has("data")) {
                                    uuid = jsonObject.getJSONObject("data").getString("uuid");
                                    qosTag = jsonObject.getJSONObject("data").getString("tag");
                                    pingMonitorDuration = jsonObject.getJSONObject("data").getInt("monitorDuration");
                                    qosDuration = jsonObject.getJSONObject("data").getInt("qosDuration");
                                    pingMonitorFreq = jsonObject.getJSONObject("data").getInt("monitorFreq");
                                    isOpenPingMonitor = jsonObject.getJSONObject("data").getBoolean("isOpenPingMonitor");
                                    // Out-of-range values are replaced, not clamped to the nearest
                                    // bound. qosDuration 0 or 7200 becomes 3600; monitorFreq 3 or
                                    // 5000 becomes 1000.
                                    if (qosDuration > 3600 || qosDuration < 1) {
                                        qosDuration = 3600;
                                    }
                                    if (pingMonitorDuration > 3600 || pingMonitorDuration < 1) {
                                        pingMonitorDuration = 3600;
                                    }
                                    if (pingMonitorFreq > 2000 || pingMonitorFreq < 5) {
                                        pingMonitorFreq = 1000;
                                    }

                                    // Only IPv4 entries are kept. The refer IPs end up only in the
                                    // report.
                                    JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("referIp");
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        String referIp = jsonArray.getString(j);
                                        if (NetUtil.isIPv4(referIp)) {
                                            qosListReal.add(referIp);
                                        }
                                    }
                                    // Each key becomes an ipQoSInfoMap key and its value the
                                    // correlationId used later to query and cancel.
                                    JSONObject qosKeyObj = jsonObject.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
                                    for (Iterator<String> iterator = qosKeyObj.keys(); iterator.hasNext(); ) {
                                        try {
                                            String key = iterator.next();
                                            String value = qosKeyObj.getString(key);
                                            qosIpInstanceIdMap.put(key, value);
                                        } catch (JSONException e) {
                                            LogUtil.e(ConfigConsts.LOG_TAG, String.format("startQosApp parse qosIpInstanceMap failed:%s", e.toString()));
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg = String.format("startQosApp parse qos server response failed:%s", e.toString());
                            eventCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr();
                            reportData.put("eventcode", eventCode);
                            LogUtil.i(ConfigConsts.LOG_TAG, msg);
                            return;
                        }
                        reportData.put("qosUuid", uuid);
                        // Stored even when empty, which happens when the server returned no usable
                        // data.
                        QosService.getInstance().setQosEventId(ip2, uuid);
                        QosService.getInstance().setQosEventTag(qosTag);
                        reportData.put("qosIp", qosIpInstanceIdMap.keySet().toString());
                        reportData.put("qosDuration", String.valueOf(qosDuration));
                        reportData.put("qosReferIp", qosListReal.toString());
                        reportData.put("qosTag", qosTag);
                        try {
                            dataObj.put("qosTag", qosTag);
                            dataObj.put("qosUuid", uuid);
                            int ipCount = qosIpInstanceIdMap.size();
                            // After the range check qosDuration is at least 1 whenever code was 0;
                            // it stays 0 only on the no-data path, so that path skips recording.
                            if (ipCount > 0 && qosDuration > 0) {
                                ArrayList<String> addRes = QosService.getInstance().addQosInfo(qosIpInstanceIdMap, qosDuration);
                                if (addRes != null) {
                                    reportData.put("qosRes", addRes.toString());
                                }
                                if (addRes != null && addRes.size() >= 1) {
                                    dataObj.put("qosState", QosService.getInstance().isQosByDevice());
                                    dataObj.put("qosStartUnixTimestamp", System.currentTimeMillis() / 1000);
                                    dataObj.put("qosDuration", qosDuration);
                                    // Only logs. The monitor is started below whether or not this
                                    // matches.
                                    if (addRes.size() == 1 && addRes.get(0).compareToIgnoreCase(ip2) == 0) {
                                        LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosed ip has been monitored");
                                    }
                                } else {
                                    LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp none ip has been qos");
                                }
                            }
                            // Final copies so the monitor thread's Runnable can capture the
                            // values.
                            final int finalPingMonitorDuration = pingMonitorDuration;
                            final int finalPingMonitorFreq = pingMonitorFreq;
                            if (isOpenPingMonitor) {
                                Thread pingMonitorThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Locks the same instance that cancelQosAll holds
                                            // while stopping and clearing monitors, so replacing a
                                            // monitor cannot interleave with a cancel-all.
                                            synchronized (QosService.this) {
                                                if (ipPingMonitorInfoMap.containsKey(ip2) && (ipPingMonitorInfoMap.get(ip2) != null)) {
                                                    ipPingMonitorInfoMap.get(ip2).stopMonitor();
                                                    LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp ip:" + ip2 + ",stop old pingMonitor");
                                                }
                                                PingMonitor pingMonitor = new PingMonitor();
                                                pingMonitor.startMonitor(ip2, finalPingMonitorDuration, finalPingMonitorFreq, "", null);
                                                ipPingMonitorInfoMap.put(ip2, pingMonitor);
                                            }
                                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp ip:" + ip2 + ",create new pingMonitor");
                                        } catch (Exception e) {
                                            LogUtil.e(ConfigConsts.LOG_TAG, "startQosApp ip:" + ip2 + ",start local pingMonitor error: " + e.toString());
                                        }
                                    }
                                });
                                pingMonitorThread.start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp " + e.toString());
                        }
                        // Set even when the inner catch above swallowed an exception from
                        // recording or monitor setup.
                        eventCode = ErrorCode.SUCCESS.getKeyStr();
                        msg = "startQosApp ok";
                        reportData.put("eventcode", eventCode);
                        LogUtil.i(ConfigConsts.LOG_TAG, msg);
                    }
                } catch (Exception e) {
                    msg = String.format("startQosApp start qos error:%s", e.toString());
                    // Any other unexpected failure in the thread is reported with this one code.
                    eventCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKeyStr();
                    reportData.put("eventcode", eventCode);
                    LogUtil.i(ConfigConsts.LOG_TAG, msg);
                } finally {
                    // the result is always delivered and reported, whichever way the task ends
                    try {
                        respJsonData.put("code", eventCode);
                        respJsonData.put("msg", msg);
                        respJsonData.put("param", LocalTaskParam.generateJsonStr(task));
                        respJsonData.put("data", dataObj);
                        respJsonData.put("cmd", task.cmd);
                        JSONObject respJsonPipe = new JSONObject();
                        respJsonPipe.put("localTaskApi", respJsonData);
                        if (TransceiverManager.getInstance().signalPipeCallback != null) {
                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp enter TransceiverManager.getInstance().signalPipeCallback is not null");
                            TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(respJsonPipe.toString());
                        } else {
                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp check TransceiverManager.getInstance().signalPipeCallback is null");
                        }
                        // Reported after the callback. A JSONException while building the response
                        // skips both the callback and this report.
                        ReportBase.report("qosInfo", reportData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.i(ConfigConsts.LOG_TAG, String.format("startQosApp Exceptin:%s", e.toString()));
                    }
                }
            }
        });
        thread.start();
        // Returned as soon as the thread starts, before any network work has finished.
        return ErrorCode.SUCCESS.getKey();
    }

}
