/*
 * Holds the get_info response. parse copies the code, message, server time and raw popups value
 * out of the JSON body, and stringify writes the same four fields back.
 */
package com.syrotro.gcloud.msdk.popup.network.bean;

import com.syrotro.gcloud.msdk.popup.utils.JsonUtils;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupsInfoRet implements IJsonHandler {
    public int code;
    public String message;
    /**
     * Seconds: getInfo scales this by 1000 for TimeUtils, and it stays 0 when absent or unparsed.
     */
    public long serverTime;
    public String popupsStr;

    @Override
    public void parse(String jsonString) {
        // Absent keys fall back to the given defaults, with popups defaulting to "[]". Text that
        // is not valid JSON is only logged and leaves the fields as they were, with message still
        // null on a fresh instance.
        try {
            JSONObject mJSONObject = new JSONObject(jsonString);
            code = JsonUtils.getInt(mJSONObject, Key.CODE, 0);
            message = JsonUtils.getString(mJSONObject, Key.MESSAGE, "");
            serverTime = JsonUtils.getLong(mJSONObject, Key.SERVER_TIME, 0);
            popupsStr = JsonUtils.getString(mJSONObject, Key.POPUPS, "[]");
        } catch (JSONException e) {
            MSDKPopupLog.e(e.toString());
        }
    }

    @Override
    public String stringify() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Key.CODE, code);
            jsonObject.put(Key.MESSAGE, message);
            jsonObject.put(Key.SERVER_TIME, serverTime);
            // popupsStr is put as a string, so the output holds the popups list as quoted text.
            jsonObject.put(Key.POPUPS,popupsStr);
            return jsonObject.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }


    private interface Key {
        String CODE = "code";
        String MESSAGE = "message";
        String SERVER_TIME = "server_time";
        String POPUPS = "popups";
    }
}
