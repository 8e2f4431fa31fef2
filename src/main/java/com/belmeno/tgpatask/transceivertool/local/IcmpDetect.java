/*
 * exceuteLocalTask checks the params on the caller's thread and returns an error code at once if
 * they are bad. Otherwise it submits AsyncTask to the cached pool and returns SUCCESS before the
 * ping runs. The settings are instance fields that checkParam writes and AsyncTask reads, so
 * checkParam must run first, as exceuteLocalTask does. Whatever the ping's outcome, the finally
 * block builds {"localTaskApi":{code,msg,param,data,cmd}} for the callback and sends a
 * "localTaskApi" report.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Local ICMP probe task, the ping counterpart of UdpDetect: checkParam keeps the settings, and a
 * pool thread pings the host through the native library, then sends the statistics to the
 * callback and the report.
 */
public class IcmpDetect implements ILocalTask {
    /**
     * Set only by checkParam, after the length check.
     */
    String host;
    /**
     * checkParam always overwrites this default, storing "1" in the params when count is missing.
     */
    int count = 3;
    /**
     * These values are the fallbacks for parseInRange, which returns the current field value. A
     * value accepted earlier on the same instance therefore outlives a later bad one: size 64
     * followed by "abc" stays 64.
     */
    int size = ConfigConsts.DEFAULT_PING_SIZE;
    int interval = 10;
    int timeout = 200;

    @Override
    public int exceuteLocalTask(LocalTaskParam param, String uuid, VmpCallback callback) {
        int result = checkParam(param.param);
        if (result != ErrorCode.SUCCESS.getKey()) {
            return result;
        }
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(new AsyncTask(param, uuid, callback));
        return ErrorCode.SUCCESS.getKey();
    }

    /** host is required (4+ chars); count 1..200 (default 1); size, interval and timeout keep their defaults when out of range. */
    @Override
    public int checkParam(HashMap<String, String> param) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // A host under 4 characters, such as "a.b", is rejected before any lookup.
        if (param.get("host") == null || param.get("host").length() < 4) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        host = param.get("host");
        try {
            if (!param.containsKey("count")) {
                param.put("count", "1");
            }
            // A non-numeric count throws and is caught below; 0 or 201 fails the range check. Both
            // give ERROR_PARAM_TASK_INVALID.
            count = Integer.parseInt(param.get("count"));
            if (count > 200 || count < 1) {
                LogUtil.e(ConfigConsts.LOG_TAG, "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        size = parseInRange(param.get("size"), 16, 1500, size);
        interval = parseInRange(param.get("interval"), 1, 1000, interval);
        timeout = parseInRange(param.get("timeout"), 2, 1499, timeout);
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Bounds are inclusive. A null or non-numeric text makes parseInt throw, so the fallback is
     * returned; for example, size "2000" falls back because it exceeds 1500.
     */
    private static int parseInRange(String text, int min, int max, int fallback) {
        try {
            int value = Integer.parseInt(text);
            return value >= min && value <= max ? value : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private class AsyncTask implements Runnable {
        private final LocalTaskParam rawData;
        private final String uuid;
        private final VmpCallback callback;

        AsyncTask(LocalTaskParam rawData, String uuid, VmpCallback callback) {
            this.rawData = rawData;
            this.uuid = uuid;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Starts as SUCCESS and changes only in the catch blocks, so the callback's code shows
            // whether the ping step threw.
            int resCode = ErrorCode.SUCCESS.getKey();
            String msg = "";
            JSONObject callbackData = new JSONObject();
            long startTime = System.currentTimeMillis();
            try {
                TransceiverManager.getInstance().refreshNetworkInfo();
                // The name is resolved in Java first, so a bad host gives ERROR_DATA_DNS_PARSE
                // from the catch below, not a native error.
                String ip = InetAddress.getByName(host).getHostAddress();
                // The payload is size zero bytes.
                String raw = NativeManager.getInstance().ping(ip, new byte[size], count, interval, timeout);
                // One "<ms>;" per packet, "-1.000" for a lost one; an empty answer counts all as lost.
                float min = 0;
                float max = 0;
                float total = 0;
                int received = 0;
                // Example: "12.5;-1.000;13.0;" gives two received packets, min 12.5, max 13.0 and
                // avg "12.750". min takes the first received value, so its 0 start never counts.
                for (String item : raw.split(";")) {
                    if (item.length() < 1 || item.startsWith("-")) {
                        continue;
                    }
                    float rtt = Float.parseFloat(item);
                    min = received == 0 ? rtt : Math.min(min, rtt);
                    max = Math.max(max, rtt);
                    total += rtt;
                    received++;
                }
                callbackData.put("ip", ip);
                callbackData.put("raw_info", raw);
                callbackData.put("min_rtt", String.valueOf(min));
                callbackData.put("max_rtt", String.valueOf(max));
                // With nothing received, the average is "0.000" instead of a division by zero.
                callbackData.put("avg_rtt", String.format(Locale.ENGLISH, "%.3f", received == 0 ? 0f : total / received));
                // Integer arithmetic truncates: count 3 with 2 received gives (3 − 2) × 100 / 3 =
                // 33.
                callbackData.put("pkg_loss_rate", String.valueOf((count - received) * 100 / count));
                callbackData.put("send_pkg", String.valueOf(count));
                callbackData.put("rece_pkg", String.valueOf(received));
            } catch (java.net.UnknownHostException e) {
                resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                msg = e.toString();
            } catch (Exception e) {
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                msg = e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e));
            } finally {
                // On failure the callback and report still go out, with the error code, msg and an
                // empty data object.
                try {
                    JSONObject detailData = new JSONObject();
                    detailData.put("code", resCode);
                    detailData.put("msg", msg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("localTaskApi", detailData);
                    if (callback != null) {
                        callback.notifySystemInfo(jsonData.toString());
                    }
                    HashMap<String, String> report = new HashMap<>();
                    report.put("type", rawData.type);
                    report.put("cmd", rawData.cmd);
                    report.put("name", rawData.name);
                    report.put("param", LocalTaskParam.generateJsonStr(rawData));
                    report.put("taskUuid", uuid);
                    // No invoke code is recorded here; exceuteLocalTask returns it to the caller.
                    report.put("invokeCode", "");
                    report.put("executeCode", String.valueOf(resCode));
                    report.put("executeTime", String.valueOf(System.currentTimeMillis() - startTime));
                    report.put("executeResult", callbackData.toString());
                    ReportBase.report("localTaskApi", report);
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e));
                }
            }
        }
    }
}
