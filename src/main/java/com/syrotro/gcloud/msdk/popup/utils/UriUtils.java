package com.syrotro.gcloud.msdk.popup.utils;

import android.net.Uri;

import org.json.JSONObject;

import java.util.Iterator;

public class UriUtils {
    /**
     * Appends each key of the JSON object to the uri as a query parameter; the uri as it is when
     * json is not an object.
     */
    public static String appendParamsByJson(String uri, String json) {
        try {
            JSONObject params = new JSONObject(json);
            Uri.Builder builder = Uri.parse(uri).buildUpon();
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                builder.appendQueryParameter(key, params.optString(key));
            }
            return builder.build().toString();
        } catch (Exception e) {
            MSDKPopupLog.e("appendParamsByJson failed: " + e);
            return uri;
        }
    }
}
