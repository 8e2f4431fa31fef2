package com.tencent.gcloud.httpdns.report;

import android.text.TextUtils;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import java.util.Map;

/**
 * 可处理 Map 类型的事件上报器类（GCloudCoreReporter）。
 *
 * 调用方法：
 * - 1、先调用 ReportBridge 的 getEventToken 函数获得 token
 *
 * - 2、调用 ReportBridge 的成员函数 add 添加内容（支持的键值对内容需按照 ReportBridge 的定义）
 *   （add 的入参分别有 long 和 String 类型）
 *
 * - 3、调用 ReportBridge 的成员函数 report 将上报内容正式标记
 *
 * - 4、调用 ReportBridge 的成员函数 recycleEventToken 释放 token 以及与该 token 相关联的数据，释放该次上报工作
 */
public final class GCloudCoreReporter {

    /**
     * 事件上报。
     *
     * @param env 环境
     * @param eventName 事件名称
     * @param eventInfo 用户需要上报的内容
     * @return 是否成功。
     */
    public static boolean reportEvent(int env, String eventName,
            Map<String, String> eventInfo) {
        DnsLog.d("GCloudCoreReporter.reportEvent(" + eventName + ")");
        // An empty event name or a null map is rejected before any token is requested.
        if (TextUtils.isEmpty(eventName) || eventInfo == null) {
            return false;
        }
        long token = ReportBridge.getEventToken(env, eventName);
        DnsLog.d("token: " + token);
        if (ReportBridge.INVALID_EVENT_TOKEN == token) {
            return false;
        }
        // Entries are added in the map's iteration order. The first one that add rejects ends the
        // call with false. The token is recycled on every way out, so no native event is left behind.
        try {
            for (Map.Entry<String, String> entry: eventInfo.entrySet()) {
                if (!ReportBridge.add(token, entry.getKey(), entry.getValue())) {
                    return false;
                }
            }
            return ReportBridge.report(token);
        } finally {
            ReportBridge.recycleEventToken(token);
        }
    }
}
