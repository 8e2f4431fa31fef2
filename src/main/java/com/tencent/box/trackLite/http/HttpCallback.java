/*
 * Result of a text request: the body, or a code and message.
 */
package com.tencent.box.trackLite.http;

public interface HttpCallback {
    void onSuccess(String response);

    void onFail(int code, String msg);
}
