/*
 * Bridges cloud-game plugin calls between native code and the JS layer. perform, both getCgSource
 * overloads and isSupportPush ignore their arguments and return an empty string or false.
 * onPluginRetCallback parses a JSON result and forwards its observer id and ret object to JS under
 * the plugin-operate-callback message, tagged with the caller's seqID.
 */
package com.syrotro.gcloud.msdk.pelronix.core.cloudgame;

import android.text.TextUtils;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class MSDKCloudGamePlugin {
    /**
     * 给js层提供 CG服务接口，当前未实现，始终返回空字符串
     */
    public static String perform(String param) {
        return "";
    }

    /**
     * 将插件操作结果(observerID, ret)通过 plugin-operate-callback 消息回传给js层
     */
    public static void onPluginRetCallback(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            MSDKLog.e("", "onPluginRetCallback failed: json is empty");
            return;
        }
        try {
            JSONObject params = new JSONObject(jsonStr);
            // observerID, ret and seqID are all required: a missing key or a wrong type throws
            // JSONException, which is only logged, so no message reaches JS.
            int observerId = params.getInt("observerID");
            JSONObject msgJson = params.getJSONObject("ret");
            String seqID = params.getString("seqID");

            HashMap<String,String> map = new HashMap<>();
            // Both values travel as strings, so {"observerID":7,"ret":{"code":0},"seqID":"s1"} is
            // sent with sequence s1 as observerID "7" and ret "{\"code\":0}".
            map.put("observerID",String.valueOf(observerId));
            map.put("ret",msgJson.toString());

            MSDKPIXMessageUtils.sendMsgToJs(seqID,"plugin-operate-callback",map);

        } catch (Exception e) {
            MSDKLog.e("", "onPluginRetCallback failed: " + e.toString());
        }
    }

    public static String getCgSource(String cgServerId) {
       return "";
    }

    public static String getCgSource(int cgServerId) {
        return "";
    }

    public static boolean isSupportPush(String cgServerId) {
        return false;
    }

}
