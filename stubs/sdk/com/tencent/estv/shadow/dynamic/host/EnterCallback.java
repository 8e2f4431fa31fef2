package com.tencent.estv.shadow.dynamic.host;

import android.view.View;

import java.util.Map;

/**
 * Stand-in for the Shadow plugin runtime's EnterCallback (renamed package): the events of one
 * call into the plugin manager.
 */
public interface EnterCallback {
    void onShowLoadingView(View view);

    void onCloseLoadingView();

    void onEnterComplete();

    void onEnterError(String msg);

    void onLoadComplete(Map<String, Object> extraInfo);
}
