/*
 * Static helpers that write an error or a warning to the Android log under the caller's tag.
 */
package com.minomex.tdm.system;

import android.util.Log;

public class TDMLog {
    public static void Error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void Warning(String tag, String msg) {
        Log.w(tag, msg);
    }
}
