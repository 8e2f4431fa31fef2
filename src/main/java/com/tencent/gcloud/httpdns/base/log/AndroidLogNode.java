/*
 * Prints each DnsLog line to Logcat at its priority, adding the throwable's stack trace text after
 * a newline when one is given.
 */
package com.tencent.gcloud.httpdns.base.log;

import android.util.Log;

/**
 * Writes DnsLog to Logcat.
 */
public final class AndroidLogNode implements ILogNode {
    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        Log.println(priority, tag, tr == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(tr));
    }
}
