/*
 * Forwards each event call to the matching native Jni method inside its own try block, so a caller
 * can run create, fill, report and destroy in order without handling errors. A failed create hands
 * back ReportBridge.INVALID_EVENT_TOKEN, and the caller's later calls carry that token on.
 */
package com.tencent.gcloud.httpdns.report;

/**
 * Any Throwable from the native reporter (a missing library included) is swallowed: the token is
 * then 0 and the calls return false.
 */
final class JniWrapper {
    static long createReportEvent(int env, String eventName) {
        try {
            return Jni.createReportEvent(env, eventName);
        } catch (Throwable ignored) {
            // Catching Throwable rather than Exception covers UnsatisfiedLinkError, an Error,
            // which is raised when the native library is absent.
            return ReportBridge.INVALID_EVENT_TOKEN;
        }
    }

    static boolean addIL(long token, int key, long value) {
        try {
            return Jni.addIL(token, key, value);
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean addIS(long token, int key, String value) {
        try {
            return Jni.addIS(token, key, value);
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean addSS(long token, String key, String value) {
        try {
            return Jni.addSS(token, key, value);
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean report(long token) {
        try {
            return Jni.report(token);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Destroy comes last for an event, so even after earlier calls have failed, cleanup cannot
     * throw.
     */
    static boolean destroyReportEvent(long token) {
        try {
            return Jni.destroyReportEvent(token);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
