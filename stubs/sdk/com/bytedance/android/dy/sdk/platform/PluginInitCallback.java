package com.bytedance.android.dy.sdk.platform;

/**
 * Stand-in for the Zeus plugin runtime's PluginInitCallback: whether a plugin could be loaded.
 */
public interface PluginInitCallback {
    void onPluginInitSuccess();

    void onPluginInitFailed(String msg);
}
