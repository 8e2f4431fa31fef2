package com.belmeno.mgpa.report;

import android.content.Context;

import com.belmeno.mgpa.report.entity.BeaconEvent;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends events through two channels, both reached by reflection so that neither SDK need be
 * present: channel 1 is TDM (the class given to init, MinoMex by default:
 * getInstance().reportEvent(srcId, name, map), available once its uid is longer than 3
 * characters), channel 2 is Beacon (UserAction.onUserAction). report() is asynchronous and falls
 * back from channel 1 to 2; reportSync uses the channel it is given.
 */
public class Reporter {
    private static final String TAG = "MGPA_Reporter";
    /** The TDM data source the game's SDK events are reported under. */
    public static final int TDM_SRC_ID = 20014;
    private static final String BEACON_CLASS = "com.tencent.beacon.event.UserAction";
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static volatile String tdmClassName = "com.minomex.tdm.MinoMex";
    private static volatile boolean inited = false;
    private static volatile boolean debug = false;

    public static void init(Context context, boolean isDebug, String tdmClass) {
        if (tdmClass != null && tdmClass.length() > 0) {
            tdmClassName = tdmClass;
        }
        debug = isDebug;
        inited = context != null;
    }

    public static boolean hadInit() {
        return inited;
    }

    public static void report(final String eventName, final HashMap<String, String> data) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!send(eventName, data, 1) && !send(eventName, data, 2)) {
                    LogUtil.d(TAG, "no channel took event " + eventName);
                }
            }
        });
    }

    public static boolean reportSync(BeaconEvent event, HashMap<String, String> data, int channel) {
        return send(event.getName(), data, channel);
    }

    private static boolean send(String eventName, Map<String, String> data, int channel) {
        try {
            if (channel == 1) {
                Class<?> tdmClass = Class.forName(tdmClassName);
                Object tdm = tdmClass.getMethod("getInstance").invoke(null);
                String uid = (String) tdmClass.getMethod("getTDMUID").invoke(tdm);
                if (uid == null || uid.length() <= 3) {
                    return false;
                }
                tdmClass.getMethod("reportEvent", int.class, String.class, Map.class)
                        .invoke(tdm, TDM_SRC_ID, eventName, data);
                return true;
            }
            if (channel == 2) {
                Method onUserAction = Class.forName(BEACON_CLASS).getMethod("onUserAction", String.class,
                        boolean.class, long.class, long.class, Map.class, boolean.class, boolean.class);
                return Boolean.TRUE.equals(onUserAction.invoke(null, eventName, true, -1L, -1L, data, true, true));
            }
        } catch (Throwable t) {
            if (debug) {
                LogUtil.d(TAG, "channel " + channel + " failed for " + eventName + ": " + t);
            }
        }
        return false;
    }
}
