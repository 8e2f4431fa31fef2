package com.tencent.smtt.sdk;

/**
 * Stand-in for the X5 (TBS) web view SDK's cookie store: the system web view's.
 */
public class CookieManager {
    private static final CookieManager instance = new CookieManager();

    public static CookieManager getInstance() {
        return instance;
    }

    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView.view, accept);
    }
}
