package com.tencent.estvbc.http;

/**
 * The tracker's HttpFileCallback, under this SDK's name.
 */
public interface HttpFileCallback extends com.tencent.box.trackLite.http.HttpFileCallback {
}
