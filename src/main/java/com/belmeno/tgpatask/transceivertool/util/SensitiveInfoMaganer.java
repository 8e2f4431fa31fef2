/*
 * Collects the requested items into a map keyed by the item name, drawing on BaseStationManager,
 * LocationUtil and WifiUtil. Each fetchList entry is matched exactly and case-sensitively.
 * Unrecognised names are skipped, and repeated names overwrite the same key.
 */
package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.HashMap;

/**
 * GDPR信息获取，此类触发的信息获取属于GDPR信息
 */

public class SensitiveInfoMaganer {
    /**
     * 按需获取GDPR信息项目
     * @param  fetchList 可用选项： dbm：基站信号强度，location：地理位置信息，stationInfo：基站ID，wifi：wifi信号强度
     * @return HashMap<String,String>, 请求项目的关键字及对应的值
     */
    public static HashMap<String,String> getGdprInfo(String[] fetchList){
        HashMap<String,String> res = new HashMap<String, String>();
        for (String item :fetchList) {
            switch (item){
                case "dbm":
                   // Copies the "dbm" value from the base-station map.
                   res.put("dbm", BaseStationManager.getInstance().getBaseStation().get("dbm"));
                    break;
                case "location":
                    res.put("location" , LocationUtil.getLocation(TransceiverManager.getInstance().getAppContext()).toString() );
                    break;
                case "stationInfo":
                    // Stored under "stationInfo" but read from the base-station map's "cid" key.
                    res.put("stationInfo" , BaseStationManager.getInstance().getBaseStation().get("cid") );
                    break;
                case "wifi":
                    HashMap<String ,String> wifi = WifiUtil.getWifiInfo(TransceiverManager.getInstance().getAppContext());
                    // Only the strength field is kept; WifiUtil as shown returns it as an empty
                    // string.
                    res.put("wifi" , wifi.get("strength") );
                    break;
            }
        }
        // An empty fetchList yields an empty map.
        return res;
    }


}
