package com.belmeno.mgpa.toolkit.util;

import android.util.Log;

/**
 * mgpa's log: debug lines go to logcat under the MGPA tag.
 */
public class LogUtil {
    private static final String TAG = "MGPA";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
