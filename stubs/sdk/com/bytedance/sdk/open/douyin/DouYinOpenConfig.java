package com.bytedance.sdk.open.douyin;

/**
 * Stand-in for the Douyin open SDK's configuration: the client key.
 */
public class DouYinOpenConfig {
    final String clientKey;

    public DouYinOpenConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}
