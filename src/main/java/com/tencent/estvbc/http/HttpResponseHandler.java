package com.tencent.estvbc.http;

/**
 * The tracker's HttpResponseHandler, under this SDK's name.
 */
public interface HttpResponseHandler extends com.tencent.box.trackLite.http.HttpResponseHandler {
}
