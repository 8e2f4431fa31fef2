package com.syrotro.gcloud.msdk.api.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One argument of an MSDKMessageModel: its type id and its value as text.
 */
public class MSDKArgument {
    public MSDKArgumentType type;
    public String value;

    public MSDKArgument(MSDKArgumentType type, String value) {
        this.type = type;
        this.value = value;
    }

    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type.id);
            jsonObject.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
