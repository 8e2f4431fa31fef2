/*
 * Runs a local-DNS detection task. exceuteLocalTask checks that the manager has an app context,
 * hands an AsyncTask to the cached thread pool and returns at once. The task resolves a name built
 * from the task uuid under the configured detection domain, waits, then asks the configured host
 * over HTTPS about that name. Whatever happens, its finally block sends a localTaskApi JSON to the
 * callback, when one is given, and sends a flat report through ReportBase. The code returned to
 * the caller covers only the scheduling.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.util.Base64;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class LocalDns implements ILocalTask {
    public LocalDns() {}

    @Override
    public int exceuteLocalTask(final LocalTaskParam rawDatas, final String uuid, final VmpCallback customPipeCallback) {
        int errorCode = this.checkParam(rawDatas.param);
        if (errorCode != ErrorCode.SUCCESS.getKey()) {
            return errorCode;
        } else {
            // SUCCESS here means only that the task was queued; the lookup outcome reaches the
            // caller later through the callback and the report.
            AsyncTask task = new AsyncTask(rawDatas, uuid, customPipeCallback);
            ThreadPoolManager.getInstance().executeTaskByCachedExecutor(task);
            return ErrorCode.SUCCESS.getKey();
        }
    }

    @Override
    public int checkParam(HashMap<String, String> paramList) {
        // paramList is never read; the only precondition is an initialised manager context.
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        } else {
            return ErrorCode.SUCCESS.getKey();
        }
    }

    private static class AsyncTask implements Runnable {
        private LocalTaskParam rawData;
        private String uuid;
        private VmpCallback customPipeCallback;
        /**
         * Starts as SUCCESS and is overwritten only on a null response or an exception; the
         * finally block reads it together with resMsg.
         */
        private int resCode;
        private String resMsg;

        AsyncTask(LocalTaskParam rawDatas, String uuids, VmpCallback customPipeCallbacks) {
            this.resCode = ErrorCode.SUCCESS.getKey();
            this.rawData = rawDatas;
            this.uuid = uuids;
            this.customPipeCallback = customPipeCallbacks;
        }

        @Override
        public void run() {
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            this.resMsg = "";
            long startTime = System.currentTimeMillis();
            JSONObject callbackData = new JSONObject();

            try {
                TransceiverManager.getInstance().refreshNetworkInfo();
                String ldnsDomain = TransceiverManager.getInstance().getBaseConfig().getLdnsDomain();

                // resolve a unique sub-domain so the server can see which local DNS asked for it
                String randomUrl = String.format("%s.%s", this.uuid, ldnsDomain);
                // With uuid u1 and domain d.x the looked-up name is u1.d.x. If it cannot be
                // resolved this throws, which skips the HTTP query and ends the run as
                // ERROR_TASK_FAIL_UNKNOWN.
                InetAddress.getByName(randomUrl);
                // Pauses 2 s between the lookup and the query; this wait is counted in
                // executeTime.
                Thread.sleep(2000L);
                HttpUtil httpGet = new HttpUtil();
                // Connect and read each time out after 3000 ms.
                httpGet.setmConnectTimeout(3000);
                httpGet.setmReadTimeout(3000);
                // NO_WRAP keeps line breaks out of the encoded name in the query string.
                String baseUrl = String.format(Locale.ENGLISH, "https://%s/%s?domain=%s", TransceiverManager.getInstance().getBaseConfig().getHost(), ConfigConsts.LDNS_LOCATION, Base64.encodeToString(randomUrl.getBytes(), Base64.NO_WRAP));
                String respData = httpGet.get(baseUrl);
                if (respData == null) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "remote server response:null");
                    this.resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    this.resMsg = "no response from remote svr";
                    // result is set to an empty string so the callback still gets a data object
                    // with a result key.
                    callbackData.put("result", "");
                } else {
                    callbackData.put("result", respData);
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("remote server response:%s", respData));
                }
            } catch (Exception e) {
                // callbackData stays empty here, so both the callback data and executeResult are
                // {}.
                this.resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                this.resMsg = e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
            } finally {
                // Nested try, so that a failure while building or sending the reports is logged
                // and does not escape run().
                try {
                    detailData.put("code", this.resCode);
                    detailData.put("msg", this.resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(this.rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", this.rawData.cmd);
                    // The callback receives {localTaskApi:{code,msg,param,data,cmd}}, with data as
                    // a nested object rather than a string.
                    jsonData.put("localTaskApi", detailData);
                    if (this.customPipeCallback != null) {
                        this.customPipeCallback.notifySystemInfo(jsonData.toString());
                    }

                    long executeTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> msg = new HashMap<>();

                    msg.put("type", this.rawData.type);
                    msg.put("cmd", this.rawData.cmd);
                    msg.put("name", this.rawData.name);
                    msg.put("param", LocalTaskParam.generateJsonStr(this.rawData));
                    msg.put("taskUuid", this.uuid);
                    // invokeCode is left empty and executeCode carries the run result. This is the
                    // reverse of the record LocalTaskBaseExecutor sends when the task is invoked.
                    msg.put("invokeCode", "");
                    msg.put("executeCode", String.valueOf(this.resCode));
                    msg.put("executeTime", String.valueOf(executeTime));
                    msg.put("executeResult", callbackData.toString());

                    ReportBase.report("localTaskApi", msg);
                } catch (Exception reportException) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", reportException.toString()));
                    reportException.printStackTrace();
                }

            }
        }
    }
}
