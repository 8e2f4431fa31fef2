/*
 * Forwards sensitive-info settings to the JS side as method-id and JSON messages, and holds them
 * back until the native library has loaded. Each public setter wraps its argument in a one-key
 * JSON object. Under a shared lock, each setter then either sends the object at once or appends it
 * to a cache list. A high-priority load listener, registered when the class initializes, replays
 * the cache in insertion order.
 */
package com.syrotro.gcloud.msdk.pelronix.core.sensitive;

import com.syrotro.gcloud.msdk.pelronix.core.tools.JSMessageDefine;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXInit;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDKSensitive {
    private static ArrayList<Cache> caches = new ArrayList<>();
    /**
     * Guards both the loaded-or-not check with its append and the replay loop, so the list is not
     * changed while it is being iterated.
     */
    private static Object lock = new Object();
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_METHODID = "methodID";

    static {
        // Registered once, when the class is first initialized; on load it resends every cached
        // entry in the order it was added.
        MSDKPIXInit.registerHighPriorityLibLoadListener(new MSDKPIXInit.LibLoadListener() {
            @Override
            public void onLibLoaded() {
                synchronized (lock) {
                    for (Cache cache : caches) {
                        sendMsgToJs(cache.methodID.getValue(),cache.value);
                    }
                }
            }
        });
    }

    /**
     * The enum's value becomes a decimal string, so an id of 5 is sent as "5", alongside the JSON
     * payload, with an empty seqId under the msdkpix-sensitive name.
     */
    private static void sendMsgToJs(int methodID, String message) {
        HashMap<String, String> params = new HashMap<>();
        params.put(KEY_METHODID,String.valueOf(methodID));
        params.put(KEY_MESSAGE,message);
        MSDKPIXMessageUtils.sendMsgToJs("", "msdkpix-sensitive", params);
    }


    public static void setCouldCollectSensitiveInfo(boolean couldCollect) {
        // The flag goes into a one-key object, so true yields {"couldCollect":true}; if put fails,
        // the error is logged and the empty object is still sent or cached.
        JSONObject json = new JSONObject();
        try {
            json.put("couldCollect",couldCollect);
        } catch (JSONException e) {
            MSDKLog.e("","setCouldCollectSensitiveInfo with error: " + e.getMessage());
        }

        synchronized (lock){
            // Sends at once when the library is already loaded; otherwise the payload is queued
            // with its method, for the load listener to replay.
            if (MSDKPIXInit.isLoadLibDone()){
                sendMsgToJs(JSMessageDefine.SensitiveMethod.setCouldCollectSensitiveInfo.getValue(), json.toString());
            }else {
                caches.add(new Cache(JSMessageDefine.SensitiveMethod.setCouldCollectSensitiveInfo, json.toString()));
            }
        }
    }

    public static void setSensitiveInfo(String jsonInfo) {
        JSONObject json = new JSONObject();
        try {
            // The caller's string is stored as a JSON string value, not parsed, so any quotes in
            // it are escaped inside {"jsonInfo":...}.
            json.put("jsonInfo",jsonInfo);
        } catch (JSONException e) {
            MSDKLog.e("","setSensitiveInfo with error: " + e.getMessage());
        }
        synchronized (lock){
            if (MSDKPIXInit.isLoadLibDone()){
                sendMsgToJs(JSMessageDefine.SensitiveMethod.setSensitiveInfo.getValue(), json.toString());
            }else {
                caches.add(new Cache(JSMessageDefine.SensitiveMethod.setSensitiveInfo, json.toString()));
            }
        }

    }

    public static void setCollectSensitiveInfo(String jsonInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("collectSensitiveInfo",jsonInfo);
        } catch (JSONException e) {
            MSDKLog.e("","setCollectSensitiveInfo with error: " + e.getMessage());
        }
        synchronized (lock){
            if (MSDKPIXInit.isLoadLibDone()){
                sendMsgToJs(JSMessageDefine.SensitiveMethod.setCollectSensitiveInfo.getValue(), json.toString());
            }else {
                caches.add(new Cache(JSMessageDefine.SensitiveMethod.setCollectSensitiveInfo, json.toString()));
            }
        }
    }

    private static class Cache {
        JSMessageDefine.SensitiveMethod methodID;
        String value;
        public Cache(JSMessageDefine.SensitiveMethod methodID, String value) {
            this.methodID = methodID;
            this.value = value;
        }
    }
}
