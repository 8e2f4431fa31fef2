package com.tencent.box.trackLite.http;

/**
 * Holder the download writes its bytes into.
 */
public class ByteArrayWrap {
    public byte[] data;
}
