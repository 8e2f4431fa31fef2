/*
 * Holds a callback message for an observer: the module name, a numeric observer ID and the
 * arguments as a JSON string.
 */
package com.syrotro.gcloud.msdk.api.message;

import org.json.JSONObject;

/**
 * 回调消息包格式
 */
public class MSDKReceiveMessageModel {
    public String module;
    public int observerID;
    public String argsJsonStr;

    public MSDKReceiveMessageModel(String module, int observerID, String argsJson) {
        this.module = module;
        this.observerID = observerID;
        this.argsJsonStr = argsJson;
    }

    /**
     * Unlike MSDKMessageModel.parse, this lets each JSONException propagate, so a missing module,
     * observerID or args key fails the whole parse instead of falling back to defaults.
     */
    public static MSDKReceiveMessageModel parse(String json) throws Exception {
        JSONObject jsonObject = new JSONObject(json);
        String module = jsonObject.getString("module");
        int observerID = jsonObject.getInt("observerID");
        String args = jsonObject.getString("args");
        return new MSDKReceiveMessageModel(module, observerID, args);
    }
}
