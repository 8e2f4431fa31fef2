/*
 * Plain holder of a download's bytes, success flag, code and message.
 */
package com.tencent.box.trackLite.http;

public class HttpFileResponse {
    public byte[] file;
    public boolean result;
    public int code;
    public String msg;
}
