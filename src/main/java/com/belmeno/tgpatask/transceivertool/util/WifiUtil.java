/*
 * Builds a map of Wi-Fi attributes filled with defaults: empty strength, name and detail, and
 * frequency "2400". It checks the control config's Wi-Fi flag and logs when collection is
 * disabled; both paths return the same default map.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.util.HashMap;

/**
 * the class used to pickup the wifi info
 */
public class WifiUtil {
    private static final String TAG = ConfigConsts.LOG_TAG;

    /**
     * 获取WIFI信息，目前只返回默认值
     * @param context 上下文
     * @return HashMap{strength，name，frequency，detail}
     */
    public  static HashMap<String,String> getWifiInfo(final Context context) {
        // A new map per call, so callers may modify the result without affecting others.
        HashMap<String,String>ret = new HashMap<>();
        ret.put("strength","");
        ret.put("name","");
        ret.put("frequency","2400");
        ret.put("detail","");

        if(!TransceiverManager.getInstance().getControlConfig().getWifiAvailable())
        {
            LogUtil.e(TAG,"WIFI信息采集模块关闭");
            return ret;
        }
        return ret;
    }

}
