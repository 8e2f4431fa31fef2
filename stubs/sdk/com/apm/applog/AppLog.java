package com.apm.applog;

/**
 * Stand-in for the AppLog analytics SDK: only the two device-id switches the code sets.
 */
public class AppLog {
    public static volatile boolean oaIdEnabled = true;
    public static volatile boolean androidIdEnabled = true;

    public static void setOAIdEnabled(boolean enabled) {
        oaIdEnabled = enabled;
    }

    public static void setAndroidIdEnabled(boolean enabled) {
        androidIdEnabled = enabled;
    }
}
