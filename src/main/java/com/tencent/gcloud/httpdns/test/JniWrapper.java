/*
 * Forwards test log lines to the native Jni.OnTestLog; after the first Throwable it clears a
 * static flag and skips every later call.
 */
package com.tencent.gcloud.httpdns.test;

/**
 * Jni通讯的包装类。
 */
public final class JniWrapper {

    // 用于标记Jni.OnTestLog是否可用，调用失败后不再尝试
    private static boolean sIsOnTestLogExisted = true;

    /**
     * 监听测试日志通信。
     *
     * @param log 日志。
     */
    public static void OnTestLog(String log) {
        try {
            if (!sIsOnTestLogExisted) {
                return;
            }
            Jni.OnTestLog(log);
        } catch (Throwable ignored) {
            sIsOnTestLogExisted = false;
        }
    }
}
