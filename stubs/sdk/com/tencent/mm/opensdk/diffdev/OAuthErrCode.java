package com.tencent.mm.opensdk.diffdev;

/**
 * Stand-in for the WeChat OpenSDK: how a QR-code login ended.
 */
public enum OAuthErrCode {
    WechatAuth_Err_OK,
    WechatAuth_Err_Cancel
}
