package com.tencent.estvbc.http;

/**
 * The tracker's HttpFileResponse, under this SDK's name.
 */
public class HttpFileResponse extends com.tencent.box.trackLite.http.HttpFileResponse {
}
