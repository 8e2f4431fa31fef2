package com.tencent.estv.broadcasting.gamenotify;

import com.tencent.estvbc.manager.BroadcastingState;
import com.tencent.estvbc.shadow.common.PluginDataHolder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the broadcast plugin's GameNotifyUtil (the plugin zip's classes can't be had), which
 * the host reaches through Shadow.callMethod (on its plugin thread). It records each call as
 * {method, params}, once the call has done its work, and keeps
 * the broadcast state in PluginDataHolder as the plugin does: a room created with status 0 starts
 * broadcasting; a closed room or finishBroadcasting ends it.
 */
public class GameNotifyUtil {
    public static final List<String[]> calls = Collections.synchronizedList(new ArrayList<>());

    public static void notifyGameToForeground(String params) {
        calls.add(new String[]{"notifyGameToForeground", params});
    }

    public static void notifyGameToBackground(String params) {
        calls.add(new String[]{"notifyGameToBackground", params});
    }

    public static void finishBroadcasting(String params) {
        PluginDataHolder.getInstance().broadcastingState = BroadcastingState.UNBROADCASTED;
        calls.add(new String[]{"finishBroadcasting", params});
    }

    public static void notifyDouyinMoreDialogData(String params) {
        calls.add(new String[]{"notifyDouyinMoreDialogData", params});
    }

    public static void getBroadcastingStatusFromGame(String params) {
        calls.add(new String[]{"getBroadcastingStatusFromGame", params});
    }

    public static void startDouyinBroadcasting(String params) throws Exception {
        JSONObject result = new JSONObject(params);
        int typeCode = result.optInt("typeCode");
        if (typeCode == 0 && result.optInt("statusCode", -1) == 0) {
            PluginDataHolder.getInstance().broadcastingState = BroadcastingState.BROADCASTING;
        } else if (typeCode == 3) {
            PluginDataHolder.getInstance().broadcastingState = BroadcastingState.UNBROADCASTED;
        }
        calls.add(new String[]{"startDouyinBroadcasting", params});
    }
}
