package com.bytedance.android.dy.sdk.api;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Douyin SDK's DSTools: the application (set when the Zeus runtime starts), the
 * main-thread handler, and lenient int parsing.
 */
public class DSTools {
    private static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }

    public static void setApplication(Application application) {
        sApplication = application;
    }

    public static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * 0 for null or anything that is not an int.
     */
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
