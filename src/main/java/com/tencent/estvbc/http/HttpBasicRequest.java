package com.tencent.estvbc.http;

/**
 * The tracker's HttpBasicRequest (data is the body; none makes a GET), under this SDK's name.
 */
public abstract class HttpBasicRequest extends com.tencent.box.trackLite.http.HttpBasicRequest {
    @Override
    public abstract HttpResponseHandler getResponseHandler();
}
