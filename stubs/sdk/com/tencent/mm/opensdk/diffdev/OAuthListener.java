package com.tencent.mm.opensdk.diffdev;

/**
 * Stand-in for the WeChat OpenSDK: the steps of a QR-code login.
 */
public interface OAuthListener {
    void onAuthGotQrcode(String qrcodeImgPath, byte[] imgBuf);

    void onQrcodeScanned();

    void onAuthFinish(OAuthErrCode errCode, String authCode);
}
