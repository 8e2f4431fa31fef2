package com.tencent.estvbc.http.gson;

/**
 * The name this SDK gives Gson: every call is handed on to com.google.gson.Gson.
 */
public class Gson extends com.tencent.box.trackLite.http.gson.Gson {
}
