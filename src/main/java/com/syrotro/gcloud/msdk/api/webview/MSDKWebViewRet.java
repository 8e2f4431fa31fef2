package com.syrotro.gcloud.msdk.api.webview;

import com.syrotro.gcloud.msdk.api.MSDKRet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web view event sent to the game: the message type, its data, and for the embedded view its
 * load progress and URL.
 */
public class MSDKWebViewRet extends MSDKRet {
    public int msgType;
    public String msgJsonData = "";
    public int embedProgress;
    public String embedUrl = "";

    @Override
    protected JSONObject toJSONObject() throws JSONException {
        JSONObject obj = super.toJSONObject();
        obj.put("msgType", msgType);
        obj.put("msgJsonData", msgJsonData);
        obj.put("embedProgress", embedProgress);
        obj.put("embedUrl", embedUrl);
        return obj;
    }
}
