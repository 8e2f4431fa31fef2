package com.tencent.gcloud.httpdns.plugin;

/**
 * Jni通讯的包装类。
 */
public final class JniWrapper {

    /**
     * 解出JSON字符。
     *
     * @param token token字符串。
     * @return 合法的token会返回有效值。
     */
    public static String decodeRecursiveConfig(String token) {
        // Any Throwable from the native call, including a missing native library, is turned into
        // "", so callers never see it.
        try {
            return Jni.decodeRecursiveConfig(token);
        } catch (Throwable ignored) {
            // Do nothing here.
        }
        return "";
    }

    /**
     * 获取默认的Config。
     *
     * @return 失败或者不存在的时候会返回空，否则返回token字符。
     */
    public static String getRecursiveConfig() {
        try {
            return Jni.getRecursiveConfig();
        } catch (Throwable ignored) {
            // Do nothing here.
        }
        return "";
    }
}
