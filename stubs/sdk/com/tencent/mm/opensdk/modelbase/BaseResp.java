package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat OpenSDK: WeChat's answer to a request of the app.
 */
public abstract class BaseResp {
    public String openId;

    public abstract int getType();
}
