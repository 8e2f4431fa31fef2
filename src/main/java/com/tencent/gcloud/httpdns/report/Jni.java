package com.tencent.gcloud.httpdns.report;

/**
 * The GCloud core's native event reporter: an event is created under a token, filled, reported
 * and destroyed.
 */
public class Jni {
    public static native long createReportEvent(int env, String eventName);

    public static native boolean addIL(long token, int key, long value);

    public static native boolean addIS(long token, int key, String value);

    public static native boolean addSS(long token, String key, String value);

    public static native boolean report(long token);

    public static native boolean destroyReportEvent(long token);
}
