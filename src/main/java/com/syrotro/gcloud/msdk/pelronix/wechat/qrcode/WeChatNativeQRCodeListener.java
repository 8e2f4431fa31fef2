package com.syrotro.gcloud.msdk.pelronix.wechat.qrcode;

/**
 * The result of a WeChat QR-code login, as JSON.
 */
public interface WeChatNativeQRCodeListener {
    void notifyLoginSuccess(String json);

    void notifyLoginFail(String json);
}
