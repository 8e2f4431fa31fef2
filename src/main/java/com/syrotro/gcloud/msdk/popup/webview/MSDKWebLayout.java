/*
 * Shows a popup page in a WebView that is created in code and placed in a container of the
 * inflated layout, with back, refresh and close buttons around it. The caller loads HTML or a URL
 * together with an IMSDKJSCall. The page's script call, or the close button, then hands one action
 * to that callback. The pending callback is held in jsCall and cleared on first use, so each load
 * reports at most one answer.
 */
package com.syrotro.gcloud.msdk.popup.webview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.syrotro.gcloud.msdk.popup.IMSDKPopupWindowCallback;
import com.syrotro.gcloud.msdk.popup.base.MSDKPopupLayout;
import com.syrotro.gcloud.msdk.popup.config.MSDKPopupConfig;

/**
 * A popup page, local HTML or a remote URL. The page ends the popup by calling
 * MSDKPopup.onJSCall(actionId, data) (the ids of IMSDKPopupWindowCallback.Action); close, when the
 * popup may be skipped, ends it as SKIP.
 */
public class MSDKWebLayout extends MSDKPopupLayout {
    private final WebView webView;
    private final View close;
    private final Handler main = new Handler(Looper.getMainLooper());
    private IMSDKJSCall jsCall;

    public MSDKWebLayout(Activity activity) {
        super(activity, "msdkpopup_dialog_webview_layout");
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches onJSCall through the global name MSDKPopup; JavaScript is enabled first
        // so that the page's scripts can run and call it.
        webView.addJavascriptInterface(this, "MSDKPopup");
        FrameLayout container = find("msdkpopup_webview_dialog_container");
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        find("msdkpopup_webview_dialog_back").setOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });
        find("msdkpopup_webview_dialog_refresh").setOnClickListener(v -> webView.reload());
        close = find("msdkpopup_webview_dialog_close");
        close.setOnClickListener(v -> answer(IMSDKPopupWindowCallback.Action.SKIP, ""));
    }

    public void setWindowType(MSDKPopupConfig.WindowType windowType) {
        close.setVisibility(windowType == MSDKPopupConfig.WindowType.CAN_SKIP ? VISIBLE : GONE);
    }

    public void loadHtml(String html, IMSDKJSCall jsCall) {
        this.jsCall = jsCall;
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public void loadUrl(String url, IMSDKJSCall jsCall) {
        this.jsCall = jsCall;
        webView.loadUrl(url);
    }

    /**
     * Called by the page.
     */
    @JavascriptInterface
    public void onJSCall(final int actionId, final String data) {
        // Bridge calls arrive on a WebView background thread, so the lookup and the callback are
        // posted to the main looper. An id that matches no action is dropped without an answer,
        // and the callback stays pending.
        main.post(() -> {
            for (IMSDKPopupWindowCallback.Action action : IMSDKPopupWindowCallback.Action.values()) {
                if (action.id == actionId) {
                    answer(action, data);
                    return;
                }
            }
        });
    }

    private void answer(IMSDKPopupWindowCallback.Action action, String data) {
        // The callback is taken and cleared before it is called, so a second close tap or script
        // call after the first does nothing.
        IMSDKJSCall call = jsCall;
        jsCall = null;
        if (call != null) {
            call.onJSCall(action, data);
        }
    }

    @Override
    public void onResume() {
        webView.onResume();
    }

    @Override
    public void onPause() {
        webView.onPause();
    }
}
