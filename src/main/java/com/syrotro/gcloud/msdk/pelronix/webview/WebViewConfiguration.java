/*
 * Holds the in-app browser's look and behaviour as public fields with defaults, which callers set
 * and read directly.
 */
package com.syrotro.gcloud.msdk.pelronix.webview;

/**
 * How the in-app browser looks and behaves. Colours are hex without '#', alphas 0-100.
 */
public class WebViewConfiguration {
    /**
     * Empty by default, unlike the bar colours, which default to 333333.
     */
    public String loadingColor = "";
    /** The title bar's colour. */
    public String toolbarBackgroundColor = "333333";
    /**
     * Alphas run from 0 to 100, so the default 100 is fully opaque.
     */
    public int titleBarAlpha = 100;
    public String toolbarColor = "333333";
    public int toolbarAlpha = 100;
    public String qqAppID = "";
    public String wechatAppID = "";
    public String msdkGameID = "";
    public String msdkDeviceID = "";
    public boolean x5Close;
    /**
     * Defaults to true while the other switches default to false.
     */
    public boolean x5Upload = true;
    public boolean portraitBar;
    public boolean landscapeBar;
    public boolean isFullScreen;
    /** Comma-separated share channels, or "NONE" for no share menu. */
    public String shareChannel = "WeChat,Moment,QQ,Qzone,Browser";
    public boolean backDisable;
    public boolean isDebug;

    /**
     * Lists only the look and behaviour fields, leaving out the QQ and WeChat app IDs, the game ID
     * and the device ID.
     */
    @Override
    public String toString() {
        return "WebViewConfiguration{loadingColor=" + loadingColor + ", titleBarColor=" + toolbarBackgroundColor
                + ", titleBarAlpha=" + titleBarAlpha + ", toolbarColor=" + toolbarColor + ", toolbarAlpha=" + toolbarAlpha
                + ", x5Close=" + x5Close + ", x5Upload=" + x5Upload + ", portraitBar=" + portraitBar
                + ", landscapeBar=" + landscapeBar + ", isFullScreen=" + isFullScreen + ", shareChannel=" + shareChannel
                + ", backDisable=" + backDisable + ", isDebug=" + isDebug + "}";
    }
}
