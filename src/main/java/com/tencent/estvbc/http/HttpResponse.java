package com.tencent.estvbc.http;

/**
 * The tracker's HttpResponse, under this SDK's name.
 */
public class HttpResponse extends com.tencent.box.trackLite.http.HttpResponse {
}
