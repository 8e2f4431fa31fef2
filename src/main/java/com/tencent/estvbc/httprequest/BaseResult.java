package com.tencent.estvbc.httprequest;

/**
 * The tracker's BaseResult (onResult with the payload, onError with a code), under this SDK's name.
 */
public interface BaseResult<T> extends com.tencent.box.trackLite.http.request.BaseResult<T> {
}
