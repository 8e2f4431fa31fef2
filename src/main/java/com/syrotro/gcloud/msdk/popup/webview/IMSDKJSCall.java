package com.syrotro.gcloud.msdk.popup.webview;

import com.syrotro.gcloud.msdk.popup.IMSDKPopupWindowCallback;

/**
 * What a popup page asks for, on the UI thread.
 */
public interface IMSDKJSCall {
    void onJSCall(IMSDKPopupWindowCallback.Action action, String data);
}
