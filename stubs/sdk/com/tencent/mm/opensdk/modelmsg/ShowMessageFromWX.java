package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat OpenSDK: WeChat asks the app to show a message.
 */
public class ShowMessageFromWX {
    public static class Req extends BaseReq {
    }
}
