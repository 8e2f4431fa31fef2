package com.tencent.gcloud.httpdns.report;

import android.text.TextUtils;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 可处理Map类型的事件上报桥接类（GCloudCoreReporter）。
 *
 * 调用方法：
 * - 1、先调用 ReportBridge 的 getEventToken 函数获得token
 *
 * - 2、调用 ReportBridge 的成员函数 add 添加内容（支持的键值对内容需按照 ReportBridge 的定义）
 *   （add 的入参分别有 long 和 String 类型）
 *
 * - 3、调用 ReportBridge 的成员函数 report 将上报内容正式标记
 *
 * - 4、调用 ReportBridge 的成员函数 recycleEventToken 释放 token 以及与该 token 相关联的数据，释放该次上报工作
 *
 */
final class ReportBridge {

    /** 无效的事件令牌。 */
    public static final long INVALID_EVENT_TOKEN = 0L;

    /**
     * 获取事件令牌。
     * 
     * @param env 环境，非1、2、3时按1处理
     * @param eventName 事件名称
     * @return 有效值表示成功
     */
    public static long getEventToken(int env, String eventName) {
        DnsLog.d("ReportBridge.getEventToken(" + eventName + ")");
        // The environment is normalised first, so the native side only receives 1, 2 or 3.
        return JniWrapper.createReportEvent(getEnvironment(env), eventName);
    }

    /**
     * 添加事件内容。
     * 
     * @param token 有效的 token 才能正确添加事件内容
     * @param key 支持的键值对内容键值请参考 ReportBridge
     * @param value 支持的键值对内容键值请参考 ReportBridge
     * @return 是否成功
     */
    public static boolean add(long token, String key, String value) {
        DnsLog.d("ReportBridge.add(" + key + ", " + value + ")");
        // The invalid token 0 or an empty key returns false without calling native code.
        if (INVALID_EVENT_TOKEN == token || TextUtils.isEmpty(key)) {
            return false;
        }
        // A null value becomes "". For a numeric key, "" or any non-numeric text makes
        // add return false.
        if (null == value) {
            value = "";
        }
        // Keys are checked against the numeric map, then the string map. Any other key is sent as
        // a plain string pair. Matching is case-sensitive, so "sessionId" falls through to addSS.
        if (LONG_VALUE_KEY_ID_MAP.containsKey(key)) {
            try {
                return JniWrapper.addIL(token, LONG_VALUE_KEY_ID_MAP.get(key), Long.parseLong(value));
            } catch (NumberFormatException e) {
                return false;
            }
        } else if (STR_VALUE_KEY_ID_MAP.containsKey(key)) {
            return JniWrapper.addIS(token, STR_VALUE_KEY_ID_MAP.get(key), value);
        }
        return JniWrapper.addSS(token, key, value);
    }

    /**
     * 使得 token 对应的内容标记为上报。
     *
     * @param token 有效的 token 及添加了事件内容才能正确标记为上报
     * @return 是否成功
     */
    public static boolean report(long token) {
        DnsLog.d("ReportBridge.report()");
        return JniWrapper.report(token);
    }

    /**
     * 释放 token 以及与之相关联的事件内容。
     * 
     * @param token 有效 token 才能正确标记为可释放
     * @return 是否成功
     */
    public static boolean recycleEventToken(long token) {
        DnsLog.d("ReportBridge.recycleEventToken()");
        return JniWrapper.destroyReportEvent(token);
    }

    /**
     * 获取环境值：仅支持1、2、3，其余按1处理。
     */
    private static int getEnvironment(int env) {
        // For example, env 0 or 4 is sent as 1.
        switch (env) {
        case 2:
        case 3:
            return env;
        default:
            return 1;
        }
    }

    /**
     * The common IDs 110000 to 110002 are registered in STR_VALUE_KEY_ID_MAP. They are therefore
     * sent as strings, like the 1101xx range.
     */
    public interface GCLoudCoreEventKeyID {
        // 公共内容
        public static final int GCLOUD_VERSION       = 110000;
        public static final int GCLOUD_CORE_VERSION  = 110001;
        public static final int ACCOUNT_ID           = 110002;

        // 代表数值型
        public static final int RESULT_CODE        = 100100;
        public static final int ERROR_CODE         = 100101;
        public static final int SECOND_ERROR_CODE  = 100102;
        public static final int METHOD_TYPE        = 100103;
        public static final int SESSION_ID         = 100104;
        public static final int DURATION           = 100105;

        // 代表字符串型
        public static final int COMPONENT_NAME     = 110100;
        public static final int COMPONENT_VERSION  = 110101;
        public static final int METHOD_NAME        = 110102;
        public static final int METHOD_PARAMS      = 110103;
        public static final int RESULT_DATA        = 110104;
        public static final int ERROR_MSG          = 110105;
        public static final int SECOND_ERROR_MSG   = 110106;
    }

    // 代表数值型
    private static final Map<String, Integer> LONG_VALUE_KEY_ID_MAP;
    static {
        // Capacity 6 becomes a table of 8 with threshold 6, so the six puts cause no resize.
        LONG_VALUE_KEY_ID_MAP = new HashMap<>(6);
        LONG_VALUE_KEY_ID_MAP.put("resultCode", GCLoudCoreEventKeyID.RESULT_CODE);
        LONG_VALUE_KEY_ID_MAP.put("errorCode", GCLoudCoreEventKeyID.ERROR_CODE);
        LONG_VALUE_KEY_ID_MAP.put("secondErrorCode", GCLoudCoreEventKeyID.SECOND_ERROR_CODE);
        LONG_VALUE_KEY_ID_MAP.put("methodType", GCLoudCoreEventKeyID.METHOD_TYPE);
        LONG_VALUE_KEY_ID_MAP.put("sessionID", GCLoudCoreEventKeyID.SESSION_ID);
        LONG_VALUE_KEY_ID_MAP.put("duration", GCLoudCoreEventKeyID.DURATION);
    }

    // 代表字符串型
    private static final Map<String, Integer> STR_VALUE_KEY_ID_MAP;
    static {
        // Capacity 10 becomes a table of 16 with threshold 12, enough for the ten keys.
        STR_VALUE_KEY_ID_MAP = new HashMap<>(10);
        STR_VALUE_KEY_ID_MAP.put("gCloudVersion", GCLoudCoreEventKeyID.GCLOUD_VERSION);
        STR_VALUE_KEY_ID_MAP.put("gCloudCoreVersion", GCLoudCoreEventKeyID.GCLOUD_CORE_VERSION);
        STR_VALUE_KEY_ID_MAP.put("accountID", GCLoudCoreEventKeyID.ACCOUNT_ID);
        STR_VALUE_KEY_ID_MAP.put("componentName", GCLoudCoreEventKeyID.COMPONENT_NAME);
        STR_VALUE_KEY_ID_MAP.put("componentVersion", GCLoudCoreEventKeyID.COMPONENT_VERSION);
        STR_VALUE_KEY_ID_MAP.put("methodName", GCLoudCoreEventKeyID.METHOD_NAME);
        STR_VALUE_KEY_ID_MAP.put("methodParams", GCLoudCoreEventKeyID.METHOD_PARAMS);
        STR_VALUE_KEY_ID_MAP.put("resultData", GCLoudCoreEventKeyID.RESULT_DATA);
        STR_VALUE_KEY_ID_MAP.put("errorMsg", GCLoudCoreEventKeyID.ERROR_MSG);
        STR_VALUE_KEY_ID_MAP.put("secondErrorMsg", GCLoudCoreEventKeyID.SECOND_ERROR_MSG);
    }
}
