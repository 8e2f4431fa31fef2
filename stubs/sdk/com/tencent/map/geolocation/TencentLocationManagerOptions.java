package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's options: holds the API key.
 */
public class TencentLocationManagerOptions {
    static String key;

    public static boolean setKey(String apiKey) {
        key = apiKey;
        return apiKey != null && !apiKey.isEmpty();
    }
}
