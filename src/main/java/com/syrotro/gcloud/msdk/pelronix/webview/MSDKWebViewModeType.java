/*
 * The three modes that MSDKWebViewMode can record for the current browser.
 */
package com.syrotro.gcloud.msdk.pelronix.webview;

public enum MSDKWebViewModeType {
    DefaultMode,
    GameMode,
    GCloudMode
}
