/*
 * Assembles a WebView above a row of equal-width buttons inside this FrameLayout, and relays page
 * progress, prompts and share taps to one ToolBarListener. The caller builds it, sets a listener,
 * and shows it either in a Dialog or over a host's content view. The caller must also pass on the
 * activity's onActivityResult, onPause and onResume. close() removes whichever container is in
 * use, destroys the WebView and tells the listener, once.
 */
package com.syrotro.gcloud.msdk.pelronix.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syrotro.gcloud.msdk.pelronix.core.tools.IT;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.webview.WebViewCommonUtil;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Collections;

/**
 * The embedded web view: a page with a tool bar under it (back, forward, a button per share channel,
 * close), shown in a dialog or over the game activity. Its events go to the ToolBarListener. The
 * bar-hiding and photo-saving flags are taken but this tool bar does neither.
 */
public class ToolBarWebView extends FrameLayout {
    /**
     * onJsPrompt returns true when the listener has consumed a page's prompt(). onProgress
     * receives the page's load progress, from 0 to 100.
     */
    public interface ToolBarListener {
        void onShare(String channel);

        void onClose();

        boolean onJsPrompt(String message);

        void onProgress(int progress);
    }

    /**
     * onActivityResult acts only on this code. A host request that also uses 1 and is passed here
     * would be read as a chooser result.
     */
    private static final int REQUEST_FILE_CHOOSER = 1;
    private final Activity activity;
    private final WebView webView;
    private final LinearLayout toolBar;
    private ToolBarListener listener;
    private Dialog dialog;
    /**
     * Holds the page's pending file request from onShowFileChooser until onActivityResult answers
     * it. A new request replaces an unanswered one.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Set by the first close(), so later calls return at once and onClose reaches the listener a
     * single time.
     */
    private boolean closed;

    public ToolBarWebView(Activity activity, String shareChannels, boolean x5Enable, boolean x5Upload,
                          boolean portraitBar, boolean landscapeBar, boolean savePhoto) {
        super(activity);
        this.activity = activity;
        // These are static QbSdk calls, not scoped to this instance. They are made before the
        // WebView below is created.
        if (!x5Enable) {
            QbSdk.forceSysWebView();
        }
        if (!x5Upload) {
            QbSdk.initTbsSettings(Collections.<String, Object>singletonMap("SET_SENDREQUEST_AND_UPLOAD", false));
        }
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URL routing is left to WebViewCommonUtil; a true result keeps the web view from
                // loading the URL itself.
                return WebViewCommonUtil.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (listener != null) {
                    listener.onProgress(newProgress);
                }
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // A handled prompt is confirmed with no value, and true suppresses the default
                // prompt dialog. With no listener, or a false answer, the page's prompt is handled
                // as usual.
                if (listener != null && listener.onJsPrompt(message)) {
                    result.confirm();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Stored before the chooser starts so that onActivityResult can answer it. If no
                // app can pick a file, the callback is dropped and false tells the web view that
                // no chooser was shown.
                fileCallback = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                try {
                    // The result returns to the activity, not to this view. It reaches
                    // fileCallback only if the host passes it to onActivityResult.
                    ToolBarWebView.this.activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_CHOOSER);
                } catch (ActivityNotFoundException e) {
                    fileCallback = null;
                    return false;
                }
                return true;
            }
        });
        toolBar = new LinearLayout(activity);
        toolBar.setBackgroundColor(0xFF333333);
        addButton("<", v -> goBack());
        addButton(">", v -> goForward());
        // Blank entries are skipped and names are trimmed. For example " a, ,b" gives two buttons,
        // "a" and "b", and each reports its own name to onShare.
        for (final String channel : shareChannels.split(",")) {
            if (!channel.trim().isEmpty()) {
                addButton(channel.trim(), v -> {
                    if (listener != null) {
                        listener.onShare(channel.trim());
                    }
                });
            }
        }
        addButton("Close", v -> close());
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the page all the height that the wrap-content tool bar
        // leaves over.
        column.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        column.addView(toolBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void addButton(String text, OnClickListener onClick) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(onClick);
        // Width 0 with weight 1 splits the bar equally. With two share channels there are five
        // buttons (back, forward, two channels, close), and each takes a fifth of the width.
        toolBar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    public void setToolBarListener(ToolBarListener listener) {
        this.listener = listener;
    }

    public void setToolBarEnable(boolean enable) {
        toolBar.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * backPress lets the back key close the page.
     */
    public void showWithDialog(boolean backPress, boolean fullscreen) {
        // The fullscreen theme also hides the status bar; both themes drop the title bar.
        dialog = new Dialog(activity, fullscreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                : android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(this);
        // With backPress false the back key does not cancel the dialog. When the dialog is
        // cancelled, the listener below runs close().
        dialog.setCancelable(backPress);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                close();
            }
        });
        dialog.show();
    }

    public void showWithActivity(Activity host) {
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(this,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP));
    }

    public void setWebViewBackgroundColor(int color) {
        webView.setBackgroundColor(color);
    }

    public void setWebViewBackground(Bitmap bitmap) {
        // The bitmap goes on this outer frame and shows only where the web view's own background
        // lets it through; null clears it.
        setBackground(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * Also runs "javascript:" URLs in the page.
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    /**
     * Hands a file chosen for the page's file input back to it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a pending chooser is answered. A cancelled or empty result is passed as null, which
        // tells the web view that nothing was chosen.
        if (requestCode == REQUEST_FILE_CHOOSER && fileCallback != null) {
            fileCallback.onReceiveValue(resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null);
            // Cleared so that a second result with the same code does not reach a callback that
            // was already answered.
            fileCallback = null;
        }
    }

    public void setVisibility(boolean visible) {
        // The boolean overload maps to VISIBLE or GONE, so a hidden page takes no layout space.
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public String getTitle() {
        return webView.getTitle();
    }

    public void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void goForward() {
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    /**
     * A picture of the page, saved for a share's thumbnail; "" when the page has no size yet.
     */
    public String getWebViewImagePath() {
        // Before the first layout the size is 0, and createBitmap rejects a width or height of 0,
        // so "" is returned instead.
        if (webView.getWidth() <= 0 || webView.getHeight() <= 0) {
            return "";
        }
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(bitmap));
        return IT.saveBitmapToLocal(activity, bitmap, "webview_capture", "capture", 1).getAbsolutePath();
    }

    /**
     * Takes the page away, once, and tells the listener.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        MSDKLog.d("", "close tool bar web view");
        // A showing dialog is dismissed; otherwise the view is taken out of the parent that
        // showWithActivity added it to.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // Destroyed only after the view has left the screen, and only once because of closed. The
        // WebView must not be used afterwards.
        webView.destroy();
        if (listener != null) {
            // onClose is sent after teardown, whichever path closed the page: the Close button, a
            // cancelled dialog or a direct call.
            listener.onClose();
        }
    }
}
