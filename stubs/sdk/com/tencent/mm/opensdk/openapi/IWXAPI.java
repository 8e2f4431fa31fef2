package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

/**
 * Stand-in for the WeChat OpenSDK's entry point.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
