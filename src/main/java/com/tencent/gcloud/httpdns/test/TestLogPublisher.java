/*
 * Log node that takes only messages starting with "[Test]", strips that prefix, logs the rest at
 * debug level and sends it through Platform as an "OnTestLog" message; null and other messages are
 * dropped.
 */
package com.tencent.gcloud.httpdns.test;

import com.tencent.gcloud.httpdns.base.log.DnsLog;
import com.tencent.gcloud.httpdns.base.log.ILogNode;
import com.tencent.gcloud.httpdns.platform.Message;
import com.tencent.gcloud.httpdns.platform.Platform;

/**
 * TEST日志监听器。
 */
public final class TestLogPublisher implements ILogNode {

    private static final int TEST_LOG_PREFIX_LENGTH = "[Test]".length();

    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        if (msg == null) {
            return;
        }
        if (msg.startsWith("[Test]")) {
            // Example: "[Test]ok" yields "ok".
            final String testLog = msg.substring(TEST_LOG_PREFIX_LENGTH);
            DnsLog.d("testLog: %s", testLog);
            Platform.get().sendMessage(new Message("OnTestLog", testLog, false));
        }
    }
}
