/*
 * Builds a key/value query URL under the shared host. getRequestUrl joins HTTP_HOST with getPath,
 * and getParams gives doRequest null.
 */
package com.tencent.box.trackLite.http.request;

import android.net.Uri;

import java.util.Map;

/**
 *  Atta 请求
 */
public class AttaRequest<T> extends BaseRequest<T> {

    private Map<String, String> params;

    public AttaRequest(Map<String, String> params) {
        this.params = params;
    }

    public String getRequestUrl() {
        return BaseRequest.HTTP_HOST + getPath();
    }
    @Override
    protected String getParams() {
        return null;
    }

    @Override
    protected String getPath() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("/kv?");
        if(params != null) {
            for(Map.Entry<String, String> entry : params.entrySet()) {
                // Only values are URI-encoded; keys go in as given, and every pair ends with "&",
                // so {a: "x y"} yields "/kv?a=x%20y&".
                String value = Uri.encode(entry.getValue());
                buffer.append(entry.getKey());
                buffer.append("=");
                buffer.append(value);
                buffer.append("&");
            }
        }

        return buffer.toString();
    }
}
