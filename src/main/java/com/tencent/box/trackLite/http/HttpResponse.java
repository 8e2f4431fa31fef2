/*
 * Plain holder of a request's reply text, code and message.
 */
package com.tencent.box.trackLite.http;

public class HttpResponse {
    public String response;
    public int code;
    public String msg;
}
