/*
 * Routes report calls for a named channel to a ReportInterface implementation that is loaded by
 * reflection and cached per channel name. Each public entry point first resolves the instance
 * through getReportInstance on the calling thread, so a missing or mismatched class throws to the
 * caller right away. Only after that does it hand the actual plugin call, wrapped in a Runnable,
 * to ThreadUtils.runOnMainThread.
 */
package com.syrotro.gcloud.msdk.api.report;

import com.syrotro.gcloud.msdk.core.report.ReportInterface;
import com.syrotro.gcloud.msdk.tools.ThreadUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * 插件化框架Report类
 * 注：各渠道实现类 com.syrotro.gcloud.msdk.pelronix.report.{渠道}Report 通过反射加载
 */

public class MSDKPluginReport {
    /**
     * Keyed by the channel string exactly as passed. An entry is stored only after the class has
     * loaded and been cast, so a failed lookup is tried again on the next call.
     */
    private static HashMap<String, ReportInterface> reportPlugins = new HashMap<>();

    /**
     * The class needs a public no-argument constructor. A missing class, a missing constructor, or
     * a constructor that throws all surface as the declared checked exception.
     */
    private static Object newInstance(String className) throws Exception {
        Class clazz = Class.forName(className);
        Constructor constructor = clazz.getConstructor();
        return constructor.newInstance();
    }

    private static Object getReportInstance(String pf) throws Exception {
        ReportInterface pfReportInterface = reportPlugins.get(pf);
        if (pfReportInterface == null) {
            // pf is used exactly as given and is case-sensitive. For example, "Foo" loads
            // com.syrotro.gcloud.msdk.pelronix.report.FooReport.
            String reportClassName = String.format("com.syrotro.gcloud.msdk.pelronix.report.%sReport", pf);
            // The cast throws ClassCastException if the loaded class does not implement
            // ReportInterface, and this happens before anything is put in the cache.
            pfReportInterface = (ReportInterface) newInstance(reportClassName);
            reportPlugins.put(pf, pfReportInterface);
        }
        return pfReportInterface;
    }

    public static void init(String pf) throws Exception {
        ReportInterface pfReportInterface = (ReportInterface) getReportInstance(pf);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pfReportInterface.init();
            }
        });
    }

    public static void reportEvent(
            String pf,
            final String openID,
            final String eventName,
            final HashMap<String, String> eventParams,
            final boolean bRealTime,
            final String extraInfo) throws Exception {
        ReportInterface pfReportInterface = (ReportInterface) getReportInstance(pf);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pfReportInterface.reportEvent(openID, eventName, eventParams, bRealTime, extraInfo);
            }
        });
    }

    public static void setPushToken(String pf, final String openID, final String pushToken) throws Exception {
        ReportInterface pfReportInterface = (ReportInterface) getReportInstance(pf);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pfReportInterface.setPushToken(openID, pushToken);
            }
        });
    }
}
