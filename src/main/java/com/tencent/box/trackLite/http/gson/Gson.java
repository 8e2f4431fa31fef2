package com.tencent.box.trackLite.http.gson;

import java.lang.reflect.Type;

/**
 * The name this SDK gives Gson: every call is handed on to com.google.gson.Gson.
 */
public class Gson {
    private final com.google.gson.Gson mGson = new com.google.gson.Gson();

    public <T> T fromJson(String json, Class<T> classOfT) {
        return mGson.fromJson(json, classOfT);
    }

    public <T> T fromJson(String json, Type typeOfT) {
        return mGson.fromJson(json, typeOfT);
    }

    public String toJson(Object src) {
        return mGson.toJson(src);
    }
}
