/*
 * Location helpers gated by the shared control config: refreshLocation returns early for a null
 * context or when location is switched off and does nothing further otherwise, while getLocation
 * returns a new empty list on every call.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.util.ArrayList;
import java.util.List;

public class LocationUtil {

    private static long lastLbsRefreshTime = 0L;

    public static void refreshLocation(Context context) {
        if (context == null) {
            return;
        }
        if (!TransceiverManager.getInstance().getControlConfig().getLocationAvailable()) {
            LogUtil.e(ConfigConsts.LOG_TAG, "location func has been closed ");
            return;
        }
    }


    public static List<String> getLocation(Context context) {

        List<String> locations = new ArrayList<>();
        return locations;
    }
}
