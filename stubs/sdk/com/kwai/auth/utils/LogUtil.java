package com.kwai.auth.utils;

import android.util.Log;

/**
 * Stand-in for the Kwai login SDK's logger.
 */
public class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
