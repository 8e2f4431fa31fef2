/*
 * Forwards initialization and event, binary, file and log reports to an external reporting class
 * that is reached by name through reflection. Every call first resolves the singleton through
 * getTDMInstance. The three report methods each start a new thread and do the lookup and
 * invocation there, so they return at once. innerReportLog builds a small map and goes through
 * reportEvent.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tdm;

import android.content.Context;

import com.syrotro.gcloud.msdk.pelronix.core.common.MSDKFile;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXINI;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * MinoMex is reached only through reflection, so that class need not be present. Every failure
 * is logged and never thrown.
 */
public class MSDKTDMNativeProxy {
    /**
     * Source id used by innerReportLog for its "log" events.
     */
    public static final int TDM_MSDK_SRC_ID = 2003;
    private static final String TDM_CLASS_NAME = "com.minomex.tdm.MinoMex";

    /**
     * Looks the class up by name and calls its static getInstance, returning null when the class
     * is absent or the call throws, so callers must expect null.
     */
    private static Object getTDMInstance() {
        Object tdm = null;
        try {
            Class<?> tdmClass = Class.forName(TDM_CLASS_NAME);
            Method instanceMethod = tdmClass.getMethod("getInstance");
            tdm = instanceMethod.invoke(null);
        } catch (Exception e) {
            MSDKLog.w("", "get TDM failed : " + e.getMessage());
        }
        return tdm;
    }

    /**
     * Returns true only when an instance was found and its no-argument initialize ran without
     * throwing.
     */
    public static boolean initialize(Context context) {
        MSDKLog.d("", "initTDM start");
        boolean ret = false;
        try {
            Object tdm = getTDMInstance();
            if(tdm != null) {
                Method initMethod = tdm.getClass().getMethod("initialize");
                initMethod.invoke(tdm);
                ret = true;
            } else {
                MSDKLog.d("", " tdm is null");
            }
        } catch (Exception e) {
            MSDKLog.w("", e.getMessage() == null ? "failed with invocation of initialize" : e.getMessage());
        }
        return ret;
    }

    public static void reportEvent(final int srcID, final String eventName, final Map<String, String> eventInfo) {
        // Each report runs on a fresh thread, so results and failures show up only in the log,
        // never to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> tdmClass = Class.forName(TDM_CLASS_NAME);
                    Method method = tdmClass.getMethod("reportEvent", int.class, String.class, Map.class);
                    // If getTDMInstance yields null, invoking this instance method on null throws,
                    // and the exception is caught below.
                    method.invoke(getTDMInstance(), srcID, eventName, eventInfo);
                } catch (Exception e) {
                    MSDKLog.w("", "reportEvent error: " + e.getMessage());
                }
            }
        }).start();
    }

    public static void reportBinary(final int srcID, final String eventName, final String dataString) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getBytes uses the platform default charset, and the byte count, not the
                    // string length, is passed as the length argument.
                    byte[] data = dataString.getBytes();
                    Class<?> tdmClass = Class.forName(TDM_CLASS_NAME);
                    Method method = tdmClass.getMethod("reportBinary", int.class, String.class, byte[].class, int.class);
                    method.invoke(getTDMInstance(), srcID, eventName, data, data.length);
                } catch (Exception e) {
                    MSDKLog.w("", "reportBinary error: " + e.getMessage());
                }
            }
        }).start();
    }

    public static void reportFile(final int srcID, final String eventName, final String filePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file is read on the worker thread; a null result ends the report before any
                // reflection.
                byte[] data = MSDKFile.readFileWithReturnByte(filePath);
                if (data == null) {
                    MSDKLog.e("", "readFile error: byte is null");
                    return;
                }

                try {
                    Class<?> tdmClass = Class.forName(TDM_CLASS_NAME);
                    Method method = tdmClass.getMethod("reportBinary", int.class, String.class, byte[].class, int.class);
                    method.invoke(getTDMInstance(), srcID, eventName, data, data.length);
                } catch (Exception e) {
                    MSDKLog.e("", "reportFile error: " + e.getMessage());
                }
            }
        }).start();
    }

    public static void innerReportLog(String log, Map<String, String> extra) {
        try {
            Map<String, String> logInfo = new HashMap<>();
            int appID = MSDKPIXINI.getGameID();
            // The game id from MSDKPIXINI is sent as its decimal string.
            logInfo.put("gid", String.valueOf(appID));
            logInfo.put("log", log);
            // extra is flattened with its own toString, so a HashMap holding a=1 gives "{a=1}"; a
            // null extra throws here and is logged instead of reported.
            logInfo.put("extra", extra.toString());
            MSDKTDMNativeProxy.reportEvent(TDM_MSDK_SRC_ID, "log", logInfo);
        } catch (Exception e) {
            MSDKLog.e("", "innerReportLog error: " + e.getMessage());
        }
    }
}
