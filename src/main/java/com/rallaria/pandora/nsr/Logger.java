package com.rallaria.pandora.nsr;

import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * Log front of the native recorder's Java side; it writes through LogUtil under one tag.
 */
class Logger {
    private static final String TAG = "PSR NSR";

    static void d(String msg) {
        LogUtil.i(TAG, msg);
    }

    static void e(String msg) {
        LogUtil.e(TAG, msg);
    }
}
