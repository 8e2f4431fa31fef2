package com.rallaria.pandora.srp.util;

import android.app.Activity;

import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * Loads the native screen recorder library and hands it the app's storage paths.
 */
public class NDKHelper {
    private static final String TAG = "PSR NDKHelper";
    private static boolean sLoaded = false;
    private final Activity mActivity;

    public NDKHelper(Activity activity) {
        mActivity = activity;
    }

    /** Loads libnsr.so once; true when it is loaded. */
    public static synchronized boolean checkSOLoaded() {
        if (!sLoaded) {
            try {
                System.loadLibrary("nsr");
                sLoaded = true;
            } catch (Throwable t) {
                LogUtil.e(TAG, "load libnsr.so failed: " + t.getMessage());
            }
        }
        return sLoaded;
    }

    public native void nativeSetSystemPath(Activity activity, String internalPath, String externalPath);
}
