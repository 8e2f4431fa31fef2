/*
 * Typed result callback: the data, or an error status and message.
 */
package com.tencent.box.trackLite.http.request;

public interface BaseResult<T> {
    void onResult(T data);

    void onError(int status, String msg);
}
