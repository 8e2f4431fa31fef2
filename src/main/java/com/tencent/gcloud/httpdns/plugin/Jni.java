package com.tencent.gcloud.httpdns.plugin;

/**
 * The GCloud core's native recursive-lookup config: its default token, and the JSON a token
 * decodes to.
 */
public class Jni {
    public static native String decodeRecursiveConfig(String token);

    public static native String getRecursiveConfig();
}
