package com.syrotro.gcloud.msdk.pelronix.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.tencent.smtt.sdk.WebView;

/**
 * Screen and link helpers of the in-app browser.
 */
public class WebViewCommonUtil {
    private static final int FLAG_NOTCH_SUPPORT = 0x00000100 | 0x00000200 | 0x00000400;

    /**
     * Whether the device declares a notch through its system property ro.miui.notch (devices
     * before Android P, which has a cutout API of its own).
     */
    public static boolean isNotch() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (Integer) properties.getMethod("getInt", String.class, int.class).invoke(null, "ro.miui.notch", 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lets the window draw into the notch area on such devices.
     */
    public static void setDisplayInNotch(Window window) {
        try {
            Window.class.getMethod("addExtraFlags", int.class).invoke(window, FLAG_NOTCH_SUPPORT);
        } catch (Exception e) {
            MSDKLog.d("", "addExtraFlags not found: " + e.getMessage());
        }
    }

    /**
     * http and https pages stay in the web view; any other scheme (tel:, an app's own) is handed
     * to the app that opens it.
     */
    public static boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            webView.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MSDKLog.e("", "no app opens " + url);
        }
        return true;
    }

    /**
     * Whether the window may be switched to full screen here; every supported version can.
     */
    public static boolean isSystemFullScreenSupport(Context context) {
        return true;
    }
}
