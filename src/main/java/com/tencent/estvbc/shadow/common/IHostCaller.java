package com.tencent.estvbc.shadow.common;

/**
 * Lets the plugin call a host method by name; the answer, if any, comes through callback.
 */
public interface IHostCaller {
    void callHostMethod(String method, String params, HostCallback callback);

    interface HostCallback {
        void onResult(int code, String data);
    }
}
