/*
 * An instance can be passed to PluginManagerWrap.enter, which hands it on to the plugin manager
 * unchanged.
 */
package com.tencent.estvbc.host.callback;

import android.view.View;

import com.tencent.estv.shadow.dynamic.host.EnterCallback;

import java.util.Map;

/**
 * EnterCallback that ignores every event; subclasses override the ones they need.
 */
public abstract class BaseEnterCallback implements EnterCallback {
    @Override
    public void onShowLoadingView(View view) {
    }

    @Override
    public void onCloseLoadingView() {
    }

    @Override
    public void onEnterComplete() {
    }

    /**
     * Without an override, an enter error goes nowhere and is not logged.
     */
    @Override
    public void onEnterError(String msg) {
    }

    @Override
    public void onLoadComplete(Map<String, Object> extraInfo) {
    }
}
