package com.tencent.gcloud.httpdns.base.log;

/**
 * One destination of DnsLog. Priorities are android.util.Log's.
 */
public interface ILogNode {
    void println(int priority, String tag, String msg, Throwable tr);
}
