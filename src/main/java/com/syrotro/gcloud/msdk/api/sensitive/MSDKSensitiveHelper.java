/*
 * Reads stored sensitive-data collection settings through MSDKWare.get and turns them into a
 * boolean or strings for the game. Three separate keys are read: a global flag, a raw cached JSON
 * string returned unchanged, and a per-field permission cache. getCollectSensitiveInfo parses that
 * per-field cache again on every call.
 */
package com.syrotro.gcloud.msdk.api.sensitive;

import android.text.TextUtils;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKWare;

import org.json.JSONObject;

public class MSDKSensitiveHelper {


    // 所有影响用户敏感信息的的采集参数列表
    private static final String[] PARAMS_LIST = {"AndroidID", "Imei", "Apn"};



    /**
     * 游戏 是否可以采集用户敏感信息
     */
    public static boolean getCouldCollectSensitiveInfo() {
        boolean couldCollect = false;
        String value = MSDKWare.get("sensitive_could_collect");
        // Only the exact string "true" gives true. A missing value, "TRUE" or "1" all give false.
        couldCollect = TextUtils.equals("true", value);
        return couldCollect;
    }

    /**
     * 获取 本地缓存的敏感信息 json 字符串
     */
    public static String getSensitiveInfo() {
        String jsonInfoStr = MSDKWare.get("sensitive_json_info");
        return jsonInfoStr;
    }

    /**
     * 指定游戏可以采集的用户信息
     *
     * @param infoKey 涉及参数：
     *                1、传空 则返回 可以采集的所有参数Json字符串    { "AndroidID":"true", "Imei":"true", "Apn":"true" }
     *                2、传缓存中存在的任意key 则返回 true false 标识
     * @return 可以采集的一个敏感信息  json字符串
     */
    public static String getCollectSensitiveInfo(String infoKey) {
        String result = "";
        String objectStr = MSDKWare.get("sensitive_collect_cache");
        if (TextUtils.isEmpty(objectStr)) {
            return "";
        }
        JSONObject collectSensitiveCache;
        try {
            collectSensitiveCache = new JSONObject(objectStr);
        } catch (Exception e) {
            MSDKLog.e("", "sync getCollectSensitiveInfo json parsing failed" + e.toString());
            return "";
        }

        if (TextUtils.isEmpty(infoKey)) {
            // 参数 key 是空的  返回可以采集的 所有参数合集
            try {
                JSONObject jsonObject1 = new JSONObject();
                // Only the three listed names are copied, and getString turns a boolean into text.
                // For example, a cache of {"Imei":true,"Other":true} yields {"Imei":"true"}.
                for (String key : PARAMS_LIST) {
                    if (collectSensitiveCache.has(key)) {
                        jsonObject1.put(key, collectSensitiveCache.getString(key));
                    }
                }
                return jsonObject1.toString();
            } catch (Exception e) {
                MSDKLog.e("", "sync getCollectSensitiveInfo json parsing failed" + e.toString());
                return "{}";
            }
        }
        if (!collectSensitiveCache.has(infoKey)) {
            return "";
        }
        // 返回 参数是否可以采集
        Boolean boRet = null;
        try {
            // The cast succeeds only for a JSON boolean. A string such as "true", or a JSON null,
            // throws ClassCastException, which is caught and leaves boRet null, so the method
            // returns an empty string rather than a flag.
            boRet = (Boolean) collectSensitiveCache.opt(infoKey);
        } catch (Exception e) {
            MSDKLog.e("", "sync getCollectSensitiveInfo json parsing failed" + e.toString());
        }
        return boRet == null ? result : boRet.toString();
    }
}
