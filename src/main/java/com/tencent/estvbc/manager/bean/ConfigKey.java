package com.tencent.estvbc.manager.bean;

import org.json.JSONArray;

import java.util.Arrays;

/**
 * The config_key entries the auth request asks the server for: the broadcast switch and the
 * plugin and skin update configs.
 */
public class ConfigKey {
    public static final JSONArray collection = new JSONArray(Arrays.asList(
            "kaibo_switch", "android_broadcasting_plugin_update_cfg", "android_skin_update_cfg"));
}
