package com.tencent.estvbc.http.gson;

/**
 * The name this SDK gives Gson's JsonObject: every call is handed on to it.
 */
public class JsonObject {
    private final com.google.gson.JsonObject mObject = new com.google.gson.JsonObject();

    public void addProperty(String property, String value) {
        mObject.addProperty(property, value);
    }

    public void addProperty(String property, Number value) {
        mObject.addProperty(property, value);
    }

    @Override
    public String toString() {
        return mObject.toString();
    }
}
