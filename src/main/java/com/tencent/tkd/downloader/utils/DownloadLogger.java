package com.tencent.tkd.downloader.utils;

import android.util.Log;

/**
 * Debug log of the downloader.
 */
public class DownloadLogger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
