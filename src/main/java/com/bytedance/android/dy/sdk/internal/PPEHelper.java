/*
 * Reads environment switches from one private SharedPreferences file and turns them into values
 * and request headers. Each getter opens the same file by name and reads one flag, so results
 * reflect whatever was last stored there. The class holds no state beyond its lazily created
 * singleton.
 */
package com.bytedance.android.dy.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class PPEHelper {
    public static volatile PPEHelper ppeHelper = null;
    private PPEHelper(){}
    public static PPEHelper getPpeHelper(){
        // Double-checked locking: the volatile field makes an instance published inside the lock
        // visible to threads that skip the lock.
        if (ppeHelper==null){
            synchronized (PPEHelper.class){
                if (ppeHelper==null){
                    ppeHelper = new PPEHelper();
                }
            }
        }
        return ppeHelper;
    }

    public String getNatureIdPpeValue(Context context){
        String sp_name = "zeus_com.byted.saas.video_douyin_sdk_env_sp";
        SharedPreferences sharedPreferences = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);
        boolean isOpenPPENatureId = sharedPreferences.getBoolean("nature_id_ppe_mode", false);
        // Returns an empty string, never null, both when the mode is off and when no value is
        // stored.
        if (!isOpenPPENatureId) {
            return "";
        } else {
            String nature_id_string = sharedPreferences.getString("nature_id_ppe_string_mode", "");
            if (nature_id_string == null) {
                nature_id_string = "";
            }
            return nature_id_string;
        }
    }

    public String getParamsFetcherPPEValue(Context context) {
        String sp_name = "zeus_com.byted.saas.video_douyin_sdk_env_sp";
        SharedPreferences sharedPreferences = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);
        boolean isOpenPPEParamsFetcher = sharedPreferences.getBoolean("params_fetcher_ppe_mode", false);
        // Unlike getNatureIdPpeValue, a switched-off mode yields null, which getPPEHeader uses to
        // send no headers. When the mode is on but no value is stored, the default string is
        // returned.
        if (!isOpenPPEParamsFetcher) {
            return null;
        } else  {
            String params_fetcher_string = sharedPreferences.getString("parems_fetcher_ppe_string_mode", "ppe_douyinsdk_tob");
            if (params_fetcher_string == null) {
                params_fetcher_string = "ppe_douyinsdk_tob";
            }
            return params_fetcher_string;
        }
    }

    public Map<String, String> getPPEHeader(Context context){
        String ppe_value = getParamsFetcherPPEValue(context);
        if (ppe_value == null) {
            return null;
        }
        // When the mode is on, the map holds x-tt-env set to the stored or default value and
        // x-use-ppe set to 1.
        Map<String, String> headers = new HashMap<>();
        headers.put("x-tt-env", ppe_value);
        headers.put("x-use-ppe", "1");
        return headers;
    }

    public boolean getIsInitLive(Context context) {
        String sp_name = "zeus_com.byted.saas.video_douyin_sdk_env_sp";
        SharedPreferences sharedPreferences = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("live_sdk_is_init_live", false);
    }
}
