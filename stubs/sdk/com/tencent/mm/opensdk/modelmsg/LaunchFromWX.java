package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat OpenSDK: WeChat launches the app.
 */
public class LaunchFromWX {
    public static class Req extends BaseReq {
    }
}
