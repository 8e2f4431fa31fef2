/*
 * Static wrappers around one shared Gson instance, for parsing JSON into a class or a generic Type
 * and for turning objects into JSON.
 */
package com.tencent.box.trackLite.util;

import com.tencent.box.trackLite.http.gson.Gson;

import java.lang.reflect.Type;

public class GsonUtils{

    private static final Gson mGson = new Gson();

    public static <T> T fromJson(String json, Class<T> calzz) {
        return mGson.fromJson(json, calzz);
    }

    public static <T> T fromJson(String json, Type typeToken) {
        return mGson.fromJson(json, typeToken);
    }

    public static String toJson(Object obj) {
        return mGson.toJson(obj);
    }

}
