package com.tencent.mm.opensdk.diffdev;

/**
 * Stand-in for the WeChat OpenSDK: a login by a QR code that WeChat on another device scans.
 */
public interface IDiffDevOAuth {
    boolean auth(String appId, String scope, String nonceStr, String timeStamp, String signature, OAuthListener listener);

    boolean stopAuth();

    void removeAllListeners();

    void detach();
}
