package com.tencent.gcloud.httpdns.config;

import android.text.TextUtils;

import com.tencent.gcloud.httpdns.core.config.IRemoteConfigProvider;

/**
 * The remote config that the GCloud core (native) holds. Without the core library, or without a
 * value, the default is given.
 */
public final class GCloudCoreRemoteConfigProvider implements IRemoteConfigProvider {
    @Override
    public String getString(String key, String defaultValue) {
        try {
            String value = getRemoteConfig(key);
            return TextUtils.isEmpty(value) ? defaultValue : value;
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    private static native String getRemoteConfig(String key);
}
