package com.tencent.box.trackLite.http;

import java.util.Map;

/**
 * What a connection sends: data is the body, and none (null) makes the request a GET.
 */
public abstract class HttpBasicRequest {
    public byte[] data;
    private long mRequestTime;

    public abstract String getUrl();

    public abstract HttpResponseHandler getResponseHandler();

    public abstract String getContentType();

    public abstract Map<String, String> getHeader();

    /**
     * @param seconds when the request went out, in epoch seconds
     */
    public void setRequestTime(long seconds) {
        mRequestTime = seconds;
    }
}
