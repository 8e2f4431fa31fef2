package com.tencent.smtt.sdk;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the X5 (TBS) web view SDK's setup. No X5 core can be had here, so every WebView runs
 * on the system core, with nothing to force, set or forbid: the environment reports its view init
 * as not done with X5.
 */
public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    public static void forceSysWebView() {
    }

    public static void initTbsSettings(Map<String, Object> settings) {
    }

    public static void canGetSubscriberId(boolean allowed) {
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }
}
