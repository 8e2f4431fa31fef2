package com.syrotro.gcloud.msdk.pelronix.webview;

/**
 * Who opened the in-app browser now showing: the game, or GCloud (whose page a game request may not
 * replace).
 */
public class MSDKWebViewMode {
    private static volatile MSDKWebViewModeType mode = MSDKWebViewModeType.DefaultMode;

    public static MSDKWebViewModeType GetWebViewMode() {
        return mode;
    }

    public static void SetWebViewMode(MSDKWebViewModeType type) {
        mode = type;
    }
}
