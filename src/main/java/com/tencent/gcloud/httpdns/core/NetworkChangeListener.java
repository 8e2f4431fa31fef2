package com.tencent.gcloud.httpdns.core;

/**
 * Told by HttpDnsManager when the device's connectivity changes.
 */
public interface NetworkChangeListener {
    void onChange();
}
