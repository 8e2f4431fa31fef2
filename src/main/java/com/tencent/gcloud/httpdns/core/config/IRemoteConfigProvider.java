package com.tencent.gcloud.httpdns.core.config;

/**
 * The cloud-controlled settings of HTTP DNS, by key.
 */
public interface IRemoteConfigProvider {
    String getString(String key, String defaultValue);
}
