/*
 * Wraps each native call on Jni so that any Throwable it raises becomes a false return instead of
 * escaping to the logging caller.
 */
package com.tencent.gcloud.httpdns.log;

public final class JniWrapper {
    public static boolean setLogLevel(int level) {
        try {
            Jni.setLogLevel(level);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean logWrite2(int level, String text) {
        try {
            Jni.logWrite2(level, text);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
