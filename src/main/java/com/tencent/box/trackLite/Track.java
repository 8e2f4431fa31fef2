/*
 * Public entry point for tracking: a singleton that must be configured with setContentProvider and
 * started with init before events are sent. Every event method checks the initialized flag and
 * otherwise drops the call silently, then hands off to AttaReportManager. init records the
 * application context, writes the screen resolution into CommParamHolder and registers a network
 * broadcast receiver; destroy unregisters it and clears the flag.
 */
package com.tencent.box.trackLite;

import android.content.Context;

import com.tencent.box.trackLite.expand.LOG;
import com.tencent.box.trackLite.http.HttpCallback;
import com.tencent.box.trackLite.net.NetStateHelper;
import com.tencent.box.trackLite.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

public class Track {

    private final String TAG = "Track";

    public static Track getInstance() {
        return TrackHolder.INSTANCE;
    }

    /**
     * Set by init and read by CommParamHolder when building the network string.
     */
    public Context appContext;
    public Track() {
    }

    public Boolean isDebug = false;
    /**
     * Gates every event method; until init runs, or after destroy, events are discarded without
     * logging.
     */
    public Boolean initialized = false;

    //业务方直接调用的track接口
    public void event(String elementId, String eventCode, String elementParam, String stayTime, Map<String,String> additionParams ) {
        if (initialized) {
            AttaReportManager.getInstance().reportAtta(eventCode, elementId, elementParam, stayTime, additionParams);
        }
    }

    public void event(String eventCode, Map<String,String> additionParams ) {
        if (initialized) {
            // Element fields and stay time are sent as empty strings.
            AttaReportManager.getInstance().reportAtta(eventCode, "", "", "", additionParams);
        }
    }

    public void eventToSpecialChannel(String attaid, String token, String eventCode, String elementId, String elementParam, Map<String,String> additionParams, HttpCallback callback ) {
        if (initialized) {
            // Stay time is passed as null rather than an empty string.
            AttaReportManager.getInstance().eventToSpecialChannel(attaid, token, eventCode, elementId, elementParam, null, additionParams, callback);
        }
    }


    /**
     * Keys are positional: ("a", "b") gives {v1=a, v2=b}; no arguments give an empty map.
     */
    public HashMap<String, String> buildAdditionParamsMap(String... param) {
        HashMap<String, String> additionParamsReturn = new HashMap<>();
        for (int i = 0; i < param.length; i++) {
            additionParamsReturn.put("v" + (i+1), param[i]);
        }
        return additionParamsReturn;
    }

    public void init(Context app) {
        LOG.loggI(TAG, "init : " + initialized);
        // A second init while initialized is ignored, so the receiver is registered only once.
        if (!initialized) {
            appContext = app;
            CommParamHolder.getInstance().f_resolution = DeviceUtil.getWindowHeight(Track.getInstance().appContext) + "x" + DeviceUtil.getWindowWidth(Track.getInstance().appContext);

            NetStateHelper.getInstance().registerBroadcast(appContext);
            initialized = true;
        }
    }

    public void destroy() {
        NetStateHelper.getInstance().unRegisterBroadcast(appContext);
        // appContext is kept, so a later init call can run again and register the receiver anew.
        initialized = false;
    }

    public Boolean getInitialized() {
        return initialized;
    }

    private static class TrackHolder {
        private static Track INSTANCE = new Track();
    }

    public Track setIsDebug(Boolean isDebug) {
        this.isDebug = isDebug;
        return this;
    }

    /**
     * Returns this so configuration can be chained, e.g. setIsDebug(...).setContentProvider(...),
     * with init called last.
     */
    public Track setContentProvider(ContentProvider contentProvider) {
        CommParamHolder.getInstance().setContentProvider(contentProvider);
        return this;
    }

}
