package com.tencent.estvbc.utils;

import android.util.Log;

/**
 * SDK log. d and w print only while DEBUG is on (PrepareTask sets it); e always prints. A null msg
 * prints as "null".
 */
public class L {
    public static boolean DEBUG = false;

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
