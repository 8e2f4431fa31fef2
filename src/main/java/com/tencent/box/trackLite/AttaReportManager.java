/*
 * Builds one flat parameter map per tracking event and sends it through a shared HTTP client as a
 * request. The map combines the caller's event fields, session, device, account and page values
 * read from the CommParamHolder singleton, and an increasing log id. Two entry points differ only
 * in which attaid and token they use and whether a caller callback receives the outcome. The
 * values read from CommParamHolder must be set before reporting, since several of its getters
 * delegate to the provider that setContentProvider installs.
 */
package com.tencent.box.trackLite;

import com.tencent.box.trackLite.expand.LOG;
import com.tencent.box.trackLite.http.HttpCallback;
import com.tencent.box.trackLite.http.HttpClient;
import com.tencent.box.trackLite.http.request.AttaRequest;
import com.tencent.box.trackLite.util.TimeUtils;

import java.util.HashMap;
import java.util.Map;

class AttaReportManager {
    private final String TAG = "AttaReportManager";

    /**
     * The holder class is only loaded on first access, so the single instance is created lazily
     * without explicit locking.
     */
    public static AttaReportManager getInstance() {
        return AttaReportManagerHolder.INSTANCE;
    }

    /**
     * Shared by every report from this process; the first report sends 100, the next 101, and so
     * on.
     */
    private int logID = 100;

    /**
     * Uses the caller's attaid and token instead of the configured ones, and forwards the HTTP
     * outcome to the given callback.
     */
    public void eventToSpecialChannel(String attaid, String token, String eventCode, String elementId, String elementParam, String stayTime, Map<String, String> additionParams, HttpCallback callback ) {
        //发送到固定/指定的appid、token渠道
        LOG.loggD(TAG, "eventToSpecialChannel attaid=" + attaid + " eventCode=" + eventCode);
        innerReportAtta(attaid, token, eventCode, elementId, elementParam, stayTime, additionParams, callback);
    }

    /**
     * Sends to the attaid and token set through setContentProvider and passes no callback, so
     * success or failure is only logged.
     */
    public void reportAtta(String eventCode, String elementId, String elementParam, String stayTime, Map<String, String> additionParams) {

        //发送到正常CommonParamHolder渠道
        innerReportAtta(CommParamHolder.getInstance().attaid, CommParamHolder.getInstance().token,  eventCode, elementId, elementParam, stayTime, additionParams, null);
    }


    private void innerReportAtta(String attaid, String token, String eventCode, String elementId, String elementParam, String stayTime, Map<String, String> additionParams, HttpCallback callback ) {
        LOG.loggD(TAG, "reportAtta elementId=" + elementId + " elementParam= " + elementParam + " eventCode=" + eventCode + " additionParams=" + additionParams);

        HashMap<String, String> parms = new HashMap<>();
        parms.put("attaid", attaid);
        parms.put("token", token);
        parms.put("report_type", "android");

        parms.put("business", CommParamHolder.getInstance().business);
        parms.put("bid", CommParamHolder.getInstance().bid);

        parms.put("sdk_appid", CommParamHolder.getInstance().sdk_appid);
        parms.put("game_id", CommParamHolder.getInstance().game_id);
        parms.put("area_id", CommParamHolder.getInstance().area_id);
        parms.put("partition", CommParamHolder.getInstance().partition);
        parms.put("role_id", CommParamHolder.getInstance().role_id);
        // These three getters delegate to the provider stored in CommParamHolder, so they need
        // setContentProvider to have run first.
        parms.put("tournament_id", CommParamHolder.getInstance().getTournamentId());
        parms.put("room_id", CommParamHolder.getInstance().getRoomID());
        parms.put("match_name", CommParamHolder.getInstance().getMatchName());


        parms.put("channel_tag", CommParamHolder.getInstance().channel_tag); //第三方渠道
        parms.put("acctype", CommParamHolder.getInstance().acctype);
        parms.put("openid", CommParamHolder.getInstance().openid);
        parms.put("appid", CommParamHolder.getInstance().appid);
        parms.put("uid", CommParamHolder.getInstance().uid);


        // Whole seconds: for example 1700000000123 ms becomes "1700000000".
        parms.put("event_timestamp", System.currentTimeMillis() / 1000 + "");
        String timeStr = TimeUtils.getCurrentTime();
        parms.put("event_time", timeStr);
        // The same formatted time string is written to both keys, so they always match within one
        // report.
        parms.put("f_ctime", timeStr);
        parms.put("stay_time", stayTime);
        parms.put("event_code", eventCode);

        // Post-increment sends the current value and then advances it, so two reports never send
        // the same id unless they run at the same moment.
        parms.put("log_id", logID++ + "");
        parms.put("env", CommParamHolder.getInstance().getEnv());

        parms.put("f_appkey", CommParamHolder.getInstance().f_appkey);
        parms.put("f_sessionid", CommParamHolder.getInstance().f_sessionid);
        parms.put("f_device", CommParamHolder.getInstance().f_device);
        parms.put("f_resolution", CommParamHolder.getInstance().f_resolution);
        parms.put("f_os", CommParamHolder.getInstance().f_os);
        parms.put("f_app_version", CommParamHolder.getInstance().f_app_version);
        parms.put("f_sdk", CommParamHolder.getInstance().SDK_VERSION);
        // Returns a cached operator and network state string, which can be stale until
        // refreshNetworkState is called.
        parms.put("f_network", CommParamHolder.getInstance().getNetwork());
        parms.put("f_refer", CommParamHolder.getInstance().f_refer);

        parms.put("f_page_id", CommParamHolder.getInstance().pageId);
        parms.put("f_page_name", CommParamHolder.getInstance().pageName);
        parms.put("f_page_ref_pageid", CommParamHolder.getInstance().prePageId);


        parms.put("f_ele_id", elementId);
        parms.put("f_ele_param", elementParam);

        // Merged last, so any caller key with the same name as a common field wins, e.g. an entry
        // "event_code" replaces the eventCode argument.
        if (additionParams != null) {
            parms.putAll(additionParams);
        }
        String pageID = CommParamHolder.getInstance().pageId;


        // The request object turns the map into the URL and headers used below.
        AttaRequest attaRequest = new AttaRequest<>(parms);

        // The wrapper logs every result and then forwards it only when a caller callback was
        // supplied.
        HttpClient.getInstance().doRequest(attaRequest.getRequestUrl(), null, attaRequest.getHeader(), new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                LOG.loggI(TAG, "onSuccess:" + result);
                if (null != callback) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFail(int error, String msg) {
                LOG.loggE(TAG, "onFail : " + error + " " + msg);
                if (null != callback) {
                    callback.onFail(error, msg);
                }
            }
        });

    }

    private static class AttaReportManagerHolder {
        private static AttaReportManager INSTANCE = new AttaReportManager();
    }

}
