/*
 * Holds the process-wide game parameters and the engine-specific game caller, both built from one
 * JSON string passed to init. init first fills initParam from that JSON, then parses the same
 * string again to choose an IGameCaller by engine type. Both fields are public and shared through
 * the singleton, so readers must wait until init has run. Malformed JSON is printed and swallowed,
 * leaving both fields as they were, and an engine type other than 1, 2, 4 or 5 leaves gameCaller
 * unchanged.
 */
package com.tencent.estvbc.manager;

import com.tencent.estvbc.manager.gamecaller.CocosCreatorGameCaller;
import com.tencent.estvbc.manager.gamecaller.CocosGameCaller;
import com.tencent.estvbc.manager.gamecaller.UE4GameCaller;
import com.tencent.estvbc.manager.gamecaller.UnityGameCaller;
import com.tencent.estvbc.shadow.common.IGameCaller;
import com.tencent.estvbc.shadow.common.InitParamBean;

import org.json.JSONException;
import org.json.JSONObject;

public class ESTGameData {

    /**
     * Holder idiom: the JVM creates INSTANCE only on the first getInstance call, and class
     * initialization makes concurrent first calls see one instance.
     */
    private static class Holder {
        private static final ESTGameData INSTANCE = new ESTGameData();
    }
    public InitParamBean initParam;
    public IGameCaller gameCaller;

    public static ESTGameData getInstance() {
        return ESTGameData.Holder.INSTANCE;
    }

    private ESTGameData() {
    }

    // 初始化 IGameCaller
    public void init(String initParams, int engineType) {
        try {
            // initParam is rebuilt before the engine check, so it is refreshed even when the
            // engine type matches no branch.
            initConstructorParams(initParams);
            JSONObject gameParam = new JSONObject(initParams);
            // 注意这里的引擎类型只可以是如下几种类型：1 Unity，2 UE4，4 Cocos2d，5 Cocos Creator
            if (engineType == 1) {
                // optString yields an empty string when the key is absent, so the Unity caller
                // gets "" rather than null.
                String gameCallObj = gameParam.optString("gameCallObjName");
                String gameCallMethod = "callbackMethod";
                gameCaller = new UnityGameCaller(gameCallObj, gameCallMethod);
            } else if (engineType == 2) {
                // optInt yields 0 when clientType is absent; UE4, Cocos and Cocos Creator all read
                // the same key.
                int clientType = gameParam.optInt("clientType");
                gameCaller = new UE4GameCaller(clientType);
            } else if (engineType == 4) {
                int clientType = gameParam.optInt("clientType");
                gameCaller = new CocosGameCaller(clientType);
            } else if (engineType == 5){
                int clientType = gameParam.optInt("clientType");
                gameCaller = new CocosCreatorGameCaller(clientType);
            }
        } catch (Exception e) {
            // Any failure, including one thrown by a caller constructor, is only printed;
            // gameCaller keeps its earlier value.
            e.printStackTrace();
        }
    }

    // 根据传入的参数构造 initParam
    private void initConstructorParams(String gameParams) {
        try {
            // A parse error here returns before initParam is replaced, so the previous bean
            // survives.
            JSONObject gameCallbackParams = new JSONObject(gameParams);
            initParam = new InitParamBean();
            // Each missing key becomes an empty string, so after a successful parse no field is
            // null.
            initParam.appId = gameCallbackParams.optString("appId");
            initParam.wxAppId = gameCallbackParams.optString("wxAppId");
            initParam.gameVersion = gameCallbackParams.optString("gameVersion");
            initParam.partition = gameCallbackParams.optString("partition");
            initParam.areaId = gameCallbackParams.optString("areaId");
            initParam.isDebug = gameCallbackParams.optString("isDebug");
            initParam.accountType = gameCallbackParams.optString("accountType");
            initParam.openId = gameCallbackParams.optString("openId");
            initParam.token = gameCallbackParams.optString("token");
            initParam.nickName = gameCallbackParams.optString("nickName");
            initParam.avatarUrl = gameCallbackParams.optString("avatarUrl");
            initParam.userLevel = gameCallbackParams.optString("userLevel");
            initParam.gameUid = gameCallbackParams.optString("gameUid");
            initParam.model = gameCallbackParams.optString("model");
            initParam.sdkAppId = gameCallbackParams.optString("sdkAppId");
            initParam.secretKey = gameCallbackParams.optString("secretKey");
            initParam.gameid_v5 = gameCallbackParams.optString("gameid_v5");
            initParam.adultType = gameCallbackParams.optString("adultType");
            initParam.gameSdk = gameCallbackParams.optString("gameSdk");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
