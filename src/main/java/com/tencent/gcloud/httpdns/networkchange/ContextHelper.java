package com.tencent.gcloud.httpdns.networkchange;

import android.content.Context;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

/**
 * The application context for calls from the native side, which has none to pass: the process's
 * current application.
 */
public final class ContextHelper {
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            DnsLog.w(e, "ContextHelper get application failed");
            return null;
        }
    }
}
