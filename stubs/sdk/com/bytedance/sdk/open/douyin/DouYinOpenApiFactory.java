package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

/**
 * Stand-in for the Douyin open SDK's entry: init stores the client key, create gives an API bound to
 * an activity (one without a key refuses every call).
 */
public class DouYinOpenApiFactory {
    private static DouYinOpenConfig config;
    private static boolean debuggable;

    public static void init(DouYinOpenConfig openConfig) {
        config = openConfig;
    }

    public static void setDebuggable(boolean debug) {
        debuggable = debug;
    }

    public static DouYinOpenApi create(Activity activity) {
        return new DouYinOpenApi(activity, config == null ? null : config.clientKey, debuggable);
    }
}
