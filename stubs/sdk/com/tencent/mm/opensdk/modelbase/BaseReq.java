package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat OpenSDK: a request WeChat sends to the app.
 */
public abstract class BaseReq {
    public String openId;
}
