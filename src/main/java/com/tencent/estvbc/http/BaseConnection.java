package com.tencent.estvbc.http;

/**
 * The tracker's BaseConnection (POST with a body, GET without; never a null result), under this
 * SDK's name.
 */
public abstract class BaseConnection extends com.tencent.box.trackLite.http.BaseConnection {
}
