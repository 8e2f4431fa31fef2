/*
 * Keeps one process-wide env and channel pair in static fields. Both stay null until update() is
 * called.
 */
package com.bytedance.android.dy.sdk.api.http;

public class DSHttpManager {

    private static String env = null;
    private static String channel = null;

    public static String getChannel() {
        return channel;
    }

    public static String getEnv() {
        return env;
    }

    /**
     * Replaces both values together. Passing null for either resets that value to null.
     */
    public static void update(String env, String channel) {
        DSHttpManager.env = env;
        DSHttpManager.channel = channel;
    }

}
