package com.tencent.box.trackLite.http.request;

/**
 * Envelope of every reply: result 0 means success, and data holds the payload.
 */
public class BaseResp<T> {
    public int result;
    public T data;

    public boolean isSuccessful() {
        return result == 0;
    }
}
