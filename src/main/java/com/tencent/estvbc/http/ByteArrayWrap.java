package com.tencent.estvbc.http;

/**
 * The tracker's ByteArrayWrap, under this SDK's name.
 */
public class ByteArrayWrap extends com.tencent.box.trackLite.http.ByteArrayWrap {
}
