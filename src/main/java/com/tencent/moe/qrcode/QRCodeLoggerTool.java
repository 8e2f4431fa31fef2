package com.tencent.moe.qrcode;

import android.util.Log;

/**
 * Log front of the QR code module: info and error lines go to the Android log.
 */
public class QRCodeLoggerTool {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
