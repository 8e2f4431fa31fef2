package com.tencent.estvbc.http;

/**
 * The tracker's HttpCallback, under this SDK's name.
 */
public interface HttpCallback extends com.tencent.box.trackLite.http.HttpCallback {
}
