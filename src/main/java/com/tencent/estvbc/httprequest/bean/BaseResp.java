package com.tencent.estvbc.httprequest.bean;

/**
 * The tracker's reply envelope (result 0 is success, data the payload), under this SDK's name.
 */
public class BaseResp<T> extends com.tencent.box.trackLite.http.request.BaseResp<T> {
}
