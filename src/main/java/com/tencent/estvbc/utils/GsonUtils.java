/*
 * Wraps one shared Gson instance in static helpers, so every caller parses and serialises with the
 * same configuration.
 */
package com.tencent.estvbc.utils;

import com.tencent.estvbc.http.gson.Gson;

import java.lang.reflect.Type;

public class GsonUtils {
    private static final Gson mGson = new Gson();

    public static <T> T fromJson(String data, Class<T> calzz) {
        return mGson.fromJson(data, calzz);
    }

    public static <T> T fromJson(String data, Type typeToken) {
        return mGson.fromJson(data, typeToken);
    }

    public static String toJson(Object obj) {
        return mGson.toJson(obj);
    }
}
