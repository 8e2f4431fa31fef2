package com.syrotro.gcloud.msdk.popup.utils;

import org.json.JSONObject;

/**
 * Values of a JSON object, or the default when absent or of another type; a string holds any value
 * as its JSON text.
 */
public class JsonUtils {
    public static int getInt(JSONObject json, String key, int def) {
        return json.optInt(key, def);
    }

    public static long getLong(JSONObject json, String key, long def) {
        return json.optLong(key, def);
    }

    public static String getString(JSONObject json, String key, String def) {
        Object value = json.opt(key);
        return value == null || value == JSONObject.NULL ? def : String.valueOf(value);
    }
}
