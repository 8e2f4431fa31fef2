package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;

/**
 * Stand-in for the X5 (TBS) web view SDK's WebView: no X5 core can be had here, so it is a frame
 * around the system web view, which it hands every call on to, and whose events it passes to the X5
 * clients.
 */
public class WebView extends FrameLayout {
    final android.webkit.WebView view;

    /** What is under a long press. */
    public static class HitTestResult {
        /**
         * Only these two type constants are declared, whereas the SDK's HitTestResult, like
         * android.webkit's, also names the other kinds, such as SRC_ANCHOR_TYPE and
         * EDIT_TEXT_TYPE. getType still passes through any system value, so other kinds can only
         * be matched against android.webkit.WebView.HitTestResult's constants.
         */
        public static final int IMAGE_TYPE = android.webkit.WebView.HitTestResult.IMAGE_TYPE;
        public static final int SRC_IMAGE_ANCHOR_TYPE = android.webkit.WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
        private final android.webkit.WebView.HitTestResult result;

        HitTestResult(android.webkit.WebView.HitTestResult result) {
            this.result = result;
        }

        public int getType() {
            return result.getType();
        }

        public String getExtra() {
            return result.getExtra();
        }
    }

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        view = new android.webkit.WebView(context);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        view.setOnTouchListener(listener);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        view.setOnLongClickListener(listener);
    }

    public HitTestResult getHitTestResult() {
        return new HitTestResult(view.getHitTestResult());
    }

    public void setWebViewClient(final WebViewClient client) {
        view.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView v, WebResourceRequest request) {
                return client.shouldOverrideUrlLoading(WebView.this, request.getUrl().toString());
            }

            @Override
            public void onPageStarted(android.webkit.WebView v, String url, Bitmap favicon) {
                client.onPageStarted(WebView.this, url, favicon);
            }

            @Override
            public void onPageFinished(android.webkit.WebView v, String url) {
                client.onPageFinished(WebView.this, url);
            }
        });
    }

    public void setWebChromeClient(final WebChromeClient client) {
        view.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onReceivedTitle(android.webkit.WebView v, String title) {
                client.onReceivedTitle(WebView.this, title);
            }

            @Override
            public boolean onJsAlert(android.webkit.WebView v, String url, String message, android.webkit.JsResult result) {
                return client.onJsAlert(WebView.this, url, message, new JsResult(result));
            }

            @Override
            public void onProgressChanged(android.webkit.WebView v, int newProgress) {
                client.onProgressChanged(WebView.this, newProgress);
            }

            @Override
            public boolean onJsPrompt(android.webkit.WebView v, String url, String message, String defaultValue,
                                      android.webkit.JsPromptResult result) {
                return client.onJsPrompt(WebView.this, url, message, defaultValue, new JsPromptResult(result));
            }

            @Override
            public boolean onShowFileChooser(android.webkit.WebView v, final android.webkit.ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // The X5 client gets a fresh, empty FileChooserParams instead of the system
                // params. The SDK's FileChooserParams, like android.webkit's, carries the mode,
                // accept types and capture flag, so none of these reach the client here.
                return client.onShowFileChooser(WebView.this, new ValueCallback<Uri[]>() {
                    @Override
                    public void onReceiveValue(Uri[] value) {
                        callback.onReceiveValue(value);
                    }
                }, new WebChromeClient.FileChooserParams());
            }

            @Override
            public void onShowCustomView(View customView, final CustomViewCallback callback) {
                client.onShowCustomView(customView, callback::onCustomViewHidden);
            }

            @Override
            public void onHideCustomView() {
                client.onHideCustomView();
            }

            @Override
            public void onPermissionRequest(android.webkit.PermissionRequest request) {
                client.onPermissionRequest(new PermissionRequest(request));
            }
        });
    }

    public void setDownloadListener(final DownloadListener listener) {
        view.setDownloadListener(listener::onDownloadStart);
    }

    public void removeJavascriptInterface(String name) {
        view.removeJavascriptInterface(name);
    }

    public WebSettings getSettings() {
        return new WebSettings(view.getSettings());
    }

    /**
     * The X5 core's extension; null, as this is the system core.
     */
    public Object getX5WebViewExtension() {
        return null;
    }

    public static int getTbsCoreVersion(Context context) {
        return 0;
    }

    /**
     * This is fixed at 0, whereas the SDK reports the version of its own library, which does not
     * depend on an X5 core being loaded.
     */
    public static int getTbsSDKVersion(Context context) {
        return 0;
    }

    public void loadUrl(String url) {
        view.loadUrl(url);
    }

    public boolean canGoBack() {
        return view.canGoBack();
    }

    public void goBack() {
        view.goBack();
    }

    public boolean canGoForward() {
        return view.canGoForward();
    }

    public void goForward() {
        view.goForward();
    }

    public void reload() {
        view.reload();
    }

    public void stopLoading() {
        view.stopLoading();
    }

    public String getTitle() {
        return view.getTitle();
    }

    public String getUrl() {
        return view.getUrl();
    }

    public void destroy() {
        view.destroy();
    }

    public void onPause() {
        view.onPause();
    }

    public void onResume() {
        view.onResume();
    }

    public void evaluateJavascript(String script, final ValueCallback<String> callback) {
        view.evaluateJavascript(script, callback == null ? null : callback::onReceiveValue);
    }

    public int getContentHeight() {
        return view.getContentHeight();
    }

    public float getScale() {
        return view.getScale();
    }
}
