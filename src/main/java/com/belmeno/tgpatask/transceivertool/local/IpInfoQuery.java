/*
 * Bad input is answered at once, on the caller's thread, through the same callback. Otherwise the
 * post runs on a new thread named transceiverIpInfo, and its result also goes through
 * notifyResult, which builds the JSON answer on both paths and does nothing when no callback is
 * given.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks the back end which carrier and region an IP belongs to: the IP, with the device fields of a
 * custom pipe request, is posted to https://&lt;host&gt;/enq/getip on a thread of its own, and the
 * callback gets {"ipInfo":{"code","msg","ip","data"}}, data being the server's answer.
 */
public class IpInfoQuery {

    public void queryIpOperatorAndAttribution(final String ip, final VmpCallback callback) {
        // Requires init and an ip of at least 4 characters. Failing either gives
        // ERROR_PARAM_TASK_INVALID with empty data, and no thread is started.
        if (TransceiverManager.getInstance().getAppContext() == null || ip == null || ip.length() < 4) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first, with an ip to query");
            notifyResult(callback, ip, ErrorCode.ERROR_PARAM_TASK_INVALID, "init first, with an ip to query", "");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> param = new HashMap<>();
                param.put("ip", ip);
                String body = new CustomPipeReq(param).generatePostParam();
                String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(),
                        ConfigConsts.V6IP_LOCATION);
                // A request body that could not be built is treated like a missing response.
                String response = body == null ? null : new HttpUtil().post(url, body);
                if (response == null) {
                    notifyResult(callback, ip, ErrorCode.ERROR_HTTP_RESP_NULL, "no response from remote svr", "");
                } else {
                    // The server's answer is placed in data as a string, not parsed.
                    notifyResult(callback, ip, ErrorCode.SUCCESS, "ok", response);
                }
            }
        }, "transceiverIpInfo").start();
    }

    private static void notifyResult(VmpCallback callback, String ip, ErrorCode code, String msg, String data) {
        if (callback == null) {
            return;
        }
        try {
            JSONObject info = new JSONObject();
            info.put("code", code.getKey());
            info.put("msg", msg);
            info.put("ip", ip);
            info.put("data", data);
            callback.notifySystemInfo(new JSONObject().put("ipInfo", info).toString());
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "ip info callback failed:" + e);
        }
    }
}
