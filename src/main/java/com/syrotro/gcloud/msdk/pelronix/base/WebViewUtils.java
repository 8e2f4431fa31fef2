/*
 * Holds process-wide static WebView state: a volatile running flag and one callback that each
 * setCallback replaces.
 */
package com.syrotro.gcloud.msdk.pelronix.base;

public class WebViewUtils {

    public volatile static boolean isRunning = false;
    public static WebViewCallback callback = null;


    /**
     * <p>设置回调</p>
     *
     * @param listener 回调接口
     */
    public static void setCallback(WebViewCallback listener) {
        WebViewUtils.callback = listener;
    }
}
