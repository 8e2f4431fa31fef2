package com.rallaria.pandora.srp.util.log;

import android.util.Log;

import com.rallaria.pandora.srp.BuildConfig;

/**
 * Logcat front of the recorder. The trace level runs 0 (off), 1 (error), 2 (warning), 3 (info),
 * 4 (debug) to 5 (all); a null message is logged as "null".
 */
public class LogUtil {
    private static int sTraceLevel = BuildConfig.LOG_DEFAULT_OFF ? 0 : 5;

    public static void setTraceLevel(int level) {
        sTraceLevel = level;
    }

    public static void e(String tag, String msg) {
        if (sTraceLevel >= 1) Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sTraceLevel >= 1) Log.e(tag, String.valueOf(msg), tr);
    }

    public static void w(String tag, String msg) {
        if (sTraceLevel >= 2) Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sTraceLevel >= 2) Log.w(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg) {
        if (sTraceLevel >= 3) Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        if (sTraceLevel >= 5) Log.v(tag, String.valueOf(msg));
    }
}
