package com.tencent.gcloud.httpdns.log;

/**
 * The GCloud core's native log.
 */
public class Jni {
    public static native void setLogLevel(int level);

    public static native void logWrite2(int level, String text);
}
