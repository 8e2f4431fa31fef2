package com.kwai.opensdk.sdk.utils;

import android.util.Log;

/**
 * Stand-in for the Kwai open SDK's logger.
 */
public class LogUtil {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
