/*
 * Routes object-to-type conversion through one process-wide Provider set by setProvider. Until a
 * provider is set, or after it is set to null, fromJson returns null.
 */
package com.bytedance.android.dy.sdk.api.service;

public class BroadcastJsonUtil {

    private static Provider provider = null;

    public interface Provider {
        <T> T fromJson(Object obj, Class<T> type);
    }

    public static void setProvider(Provider provider0) {
        provider = provider0;
    }

    public static <T> T fromJson(Object obj, Class<T> type) {
        Provider current = provider;
        if (current != null) {
            return current.fromJson(obj, type);
        } else {
            return null;
        }
    }
}
