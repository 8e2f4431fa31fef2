/*
 * Receives a request's code and body; HttpBasicRequest.getResponseHandler hands one out.
 */
package com.tencent.box.trackLite.http;

public interface HttpResponseHandler {
    void onResponse(int code, String body);
}
