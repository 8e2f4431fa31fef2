package com.syrotro.gcloud.msdk.api.webview;

/**
 * A request to open a web page, filled in by the caller.
 */
public class MSDKWebViewReqInfo {
    public String url;
    /**
     * 1 sensor, 2 portrait, 3 landscape.
     */
    public int screenType;
    public boolean isBrowser;
    public boolean isFullScreen;
    public boolean isUseURLEncode;
    public String extraJson;
}
