/*
 * Result of a file download: its bytes, or a code and message.
 */
package com.tencent.box.trackLite.http;

public interface HttpFileCallback {
    void onSuccess(byte[] file);

    void onFail(int code, String msg);
}
