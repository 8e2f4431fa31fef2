package com.syrotro.gcloud.msdk.pelronix.core;

import android.util.Log;

/**
 * Loads the MSDK native library once; the Java side uses its natives only after it has loaded.
 */
public class NDKHelper {
    private static final String LIB_NAME = "MSDKPIX";
    private static volatile boolean cppReady = false;

    public static synchronized void loadSO() {
        if (cppReady) {
            return;
        }
        try {
            System.loadLibrary(LIB_NAME);
            cppReady = true;
        } catch (Throwable e) {
            Log.e("MSDKPIX", "load lib" + LIB_NAME + ".so failed : " + e.getMessage());
        }
    }

    public static boolean isCppReady() {
        return cppReady;
    }
}
