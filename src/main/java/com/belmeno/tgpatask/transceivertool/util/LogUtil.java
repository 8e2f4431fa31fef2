package com.belmeno.tgpatask.transceivertool.util;

import android.util.Log;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.io.File;
import java.util.Locale;

/**
 * The SDK's log. Levels are android.util.Log's: v, d and debug print only once the level is
 * lowered to 2 (VERBOSE) by enableDebugMode or the debug log file; i, w and e always print.
 */
public class LogUtil {
    private static volatile int level = Log.INFO;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    /** The debug switch is the presence of this file. */
    public static boolean checkDebugLogFile(String path) {
        return path != null && new File(path).exists();
    }

    public static void v(String tag, String msg) {
        if (level <= Log.VERBOSE) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** A debug line from a format and its arguments, under the SDK's tag. */
    public static void debug(String format, Object... args) {
        if (level <= Log.DEBUG) {
            Log.d(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, format, args));
        }
    }
}
