package com.bytedance.android.dy.sdk.api.log;

/**
 * Stand-in for the Douyin SDK's DYLogger: openDebugMode turns on the SDK's own log.
 */
public class DYLogger {
    public static volatile boolean debug;

    public static void openDebugMode() {
        debug = true;
    }
}
