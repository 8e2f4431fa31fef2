/*
 * Static logging front for the popup code under the "MSDKPopup" tag: debug lines print only after
 * setDebugEnable(true), while error lines always go to Logcat.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import android.util.Log;

public class MSDKPopupLog {
    private static final String TAG = "MSDKPopup";

    /**
     * Process-wide switch, off by default.
     */
    private static boolean isDebugEnable = false;

    public static void setDebugEnable(boolean enable) {
        isDebugEnable = enable;
    }

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        if (isDebugEnable) Log.d(tag, message);
    }

    public static void e(String message) {
        e(TAG, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

}
