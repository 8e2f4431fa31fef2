/*
 * Holds the code and message returned by a report call, which parse reads and stringify writes
 * back.
 */
package com.syrotro.gcloud.msdk.popup.network.bean;

import com.syrotro.gcloud.msdk.popup.utils.JsonUtils;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportDataRet implements IJsonHandler {
    public int code;
    public String message;
    @Override
    public void parse(String jsonString) {
        // Missing keys give 0 and "". Invalid JSON is only logged, leaving message null on a fresh
        // instance.
        try {
            JSONObject mJSONObject = new JSONObject(jsonString);
            code = JsonUtils.getInt(mJSONObject, Key.CODE, 0);
            message = JsonUtils.getString(mJSONObject, Key.MESSAGE, "");
        } catch (JSONException e) {
            MSDKPopupLog.e(e.toString());
        }
    }

    @Override
    public String stringify() {
        // Falls back to "{}" on a JSONException, so the result is always JSON object text.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Key.CODE, code);
            jsonObject.put(Key.MESSAGE, message);
            return jsonObject.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private interface Key {
        String CODE = "code";
        String MESSAGE = "message";
    }
}
