package com.tencent.smtt.sdk;

/**
 * Stand-in for the X5 (TBS) web view SDK: a value handed back asynchronously.
 */
public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
