package com.syrotro.gcloud.msdk.api.webview;

/**
 * Web view API facade; the URL encoding is done by the MSDK native library.
 */
public class MSDKWebView {
    /**
     * Returns url with the MSDK login parameters appended, encoded by the native side.
     */
    public static native String getEncodeUrl(String url);
}
