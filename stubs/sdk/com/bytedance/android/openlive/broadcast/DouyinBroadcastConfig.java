package com.bytedance.android.openlive.broadcast;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Douyin broadcast SDK's DouyinBroadcastConfig: what DouyinBroadcastInit hands to
 * the plugin. prepare puts the callback of the plugin's own init into callbackMap under
 * PARAMS_INIT_CALLBACK, where the plugin looks for it.
 */
public class DouyinBroadcastConfig {
    public static final String PARAMS_INIT_CALLBACK = "params_init_callback";

    public Application application;
    public DouyinBroadcastCallback sdkInitCallback;
    public final DouyinBroadcastParams params = new DouyinBroadcastParams();
    public final Map<String, Object> callbackMap = new HashMap<>();

    public void prepare(DouyinBroadcastCallback paramsInitCallback) {
        callbackMap.put(PARAMS_INIT_CALLBACK, paramsInitCallback);
    }
}
