package com.tencent.gcloud.httpdns.test;

/**
 * The native receiver of test logs.
 */
public class Jni {
    public static native void OnTestLog(String log);
}
