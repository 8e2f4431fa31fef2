package com.syrotro.gcloud.msdk.pelronix.core.tools;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide key/value store shared by Java and the JS modules (all_plugins, sensitive_*).
 */
public class MSDKWare {
    private static final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    /**
     * Returns null when the key was never set.
     */
    public static String get(String key) {
        return values.get(key);
    }

    /**
     * A null value removes the key.
     */
    public static void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
