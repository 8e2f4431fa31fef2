/*
 * Holds the condition-check response, which parse reads from JSON and stringify writes back.
 * needPopup is the server's int flag and is 0 when absent.
 */
package com.syrotro.gcloud.msdk.popup.network.bean;

import com.syrotro.gcloud.msdk.popup.utils.JsonUtils;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryConditionRet implements IJsonHandler {
    public int code;
    /**
     * These fields start as "", so a failed parse leaves empty strings rather than null.
     */
    public String message = ""; // 提示信息
    public int needPopup;
    public String extra = "";

    @Override
    public void parse(String jsonString) {
        // Absent keys get 0 or "". Text that is not valid JSON is only logged, and the fields keep
        // their previous values.
        try {
            JSONObject mJSONObject = new JSONObject(jsonString);
            code = JsonUtils.getInt(mJSONObject, Key.CODE, 0);
            needPopup = JsonUtils.getInt(mJSONObject, Key.NEED_POPUP, 0);
            message = JsonUtils.getString(mJSONObject, Key.MESSAGE, "");
            extra = JsonUtils.getString(mJSONObject, Key.EXTRA, "");
        } catch (JSONException e) {
            MSDKPopupLog.e(e.toString());
        }
    }

    @Override
    public String stringify() {
        // Returns "{}" if a put fails, so callers always receive JSON object text.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Key.CODE, code);
            jsonObject.put(Key.NEED_POPUP, needPopup);
            jsonObject.put(Key.MESSAGE, message);
            jsonObject.put(Key.EXTRA, extra);
            return jsonObject.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }


    private interface Key {
        String CODE = "code";
        String MESSAGE = "message";
        String NEED_POPUP = "need_popup";
        String EXTRA = "extra";
    }
}
