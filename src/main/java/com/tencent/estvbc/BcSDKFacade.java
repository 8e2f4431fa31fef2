/*
 * Static entry points a game calls to initialize the broadcasting SDK, open the plugin's broadcast
 * panel, end a broadcast, update user parameters and fetch a Douyin account. Shared state lives in
 * InitState, ESTGameData, InitData and PluginDataHolder. Most calls are gated by available(), so
 * init must succeed first. Results go back to the game as JSON strings through ESTGameData's
 * gameCaller and AndroidCaller, and the "type" field tells them apart: "3" for init results and
 * "4" for account data. Douyin account requests chain SDK init, an optional re-login and a token
 * refresh, and each failing step reports its own error code.
 */
package com.tencent.estvbc;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.bytedance.android.openlive.broadcast.DouyinBroadcastCallback;
import com.bytedance.android.openlive.broadcast.api.model.AccountInfoResp;
import com.bytedance.android.openlive.broadcast.api.model.Token;
import com.tencent.box.trackLite.Track;
import com.tencent.estv.shadow.dynamic.host.EnterCallback;
import com.tencent.estvbc.callback.DouyinTokenCallback;
import com.tencent.estvbc.host.Shadow;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskResult;
import com.tencent.estvbc.http.gson.JsonObject;
import com.tencent.estvbc.manager.BroadcastingState;
import com.tencent.estvbc.manager.ESTGameData;
import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.manager.InitStarter;
import com.tencent.estvbc.manager.InitState;
import com.tencent.estvbc.manager.gamecaller.AndroidCaller;
import com.tencent.estvbc.shadow.common.PluginDataHolder;
import com.tencent.estvbc.utils.DouyinBCSManager;
import com.tencent.estvbc.utils.ESTPluginTool;
import com.tencent.estvbc.utils.ESTUtil;
import com.tencent.estvbc.utils.ForegroundCheck;
import com.tencent.estvbc.utils.InitChecker;
import com.tencent.estvbc.utils.L;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BcSDKFacade {
    private final static String TAG = BcConstants.LOG_PREFIX + "BcSDKFacade";

    /**
     * The INIT values fill the "data" field of type "3" messages. TYPE_NORMAL_CALLBACK is the
     * "type" of account data messages.
     */
    private static final String INIT_STATUS_SUCC_CALLBACK = "1";
    private static final String INIT_STATUS_FAILED_CALLBACK = "0";
    private static final String TYPE_NORMAL_CALLBACK = "4";

    //拉起抖音专用error code 1未知 2初始化抖音失败 3登录失败 4token获取失败，5，用户信息报错
    private static final int ERROR_CODE_DOUYIN_DATA_OTHER = 1;
    private static final int ERROR_CODE_DOUYIN_DATA_INIT = 2;
    private static final int ERROR_CODE_DOUYIN_DATA_LOGIN = 3;
    private static final int ERROR_CODE_DOUYIN_DATA_TOKEN = 4;
    private static final int ERROR_CODE_DOUYIN_DATA_ACCOUNT = 5;

    /**
     * Set by showPanel to the activity used for the foreground check. When finishBroadcasting gets
     * a non-Activity context, it falls back to this so it can unregister on the same application.
     * The weak reference does not keep the activity alive.
     */
    public static WeakReference<Activity> activityWr;

    /**
     * SDK初始化，已初始化或初始化中时不会重复执行
     *
     * @param context
     * @param params         初始化参数，包含各种业务参数
     * @param engineType     游戏引擎类型
     */
    public static void init(final Context context, String params, int engineType) {
        Log.i(TAG, String.format("method init ,Context = %s, params = %s", context, params));
        // If the new params describe a different user than the stored ones, the state is reset,
        // which forces a full init even when the SDK was already initialized.
        if(InitChecker.isChangeUser(params,ESTGameData.getInstance().initParam)){
           InitState.curState = InitState.UNINITIALIZED;
        }
        // Params are stored before the state checks, so repeat calls made while initialized or
        // initializing still replace the game data.
        ESTGameData.getInstance().init(params, engineType);

        // When already initialized, the game still receives a success message, so a repeated init
        // call gets a reply.
        if (InitState.curState == InitState.INITIALIZED) {
            Log.i(TAG, "sdk already initialized");
            initSuccessCallback();
            return;
        }

        // A call made while init is in flight returns without sending any message to the game.
        if (InitState.curState == InitState.INITIALIZING) {
            Log.i(TAG, "sdk initializing");
            return;
        }

        // The local switch is placed on the shared InitData before the init flow starts.
        InitData.getInstance().localSwitch = ESTPluginTool.readLocalSwitch(context);
        final long startTime = System.currentTimeMillis();
        InitStarter.start(context, new FlowTaskResult<InitData>() {
            @Override
            public void onResult(InitData initData) {
                // On success the SDK is marked ready, the broadcast state is reset to not
                // broadcasting, and PluginDataHolder is given the same game caller that
                // ESTGameData holds.
                InitState.curState = InitState.INITIALIZED;
                PluginDataHolder.getInstance().broadcastingState = BroadcastingState.UNBROADCASTED;
                ESTUtil.debugToast(context, "初始化成功");
                PluginDataHolder.getInstance().gameCaller = ESTGameData.getInstance().gameCaller;

                // The tracking event carries "0" for success and the elapsed milliseconds as text.
                // For example, a flow finishing 850 ms after startTime logs "850".
                Track.getInstance().event("box_tv_initial", Track.getInstance().buildAdditionParamsMap(
                        "0", (System.currentTimeMillis() - startTime) + "", ""));
                initSuccessCallback();
            }

            @Override
            public void onError(int code, String msg) {
                // Failure returns the state to UNINITIALIZED, so a later init call runs the flow
                // again instead of being skipped.
                InitState.curState = InitState.UNINITIALIZED;
                ESTUtil.debugToast(context, "初始化失败, code = " + code + ", msg = " + msg);

                // Same event, with "-1" and "code msg" as the third field. For example, code 3
                // with msg "timeout" gives "3 timeout".
                Track.getInstance().event("box_tv_initial", Track.getInstance().buildAdditionParamsMap("-1",
                        (System.currentTimeMillis() - startTime) + "", code + " " + msg));
                initFailCallback(code, msg);
            }
        });
    }
    /**
     * SDK当前是否可用
     *
     * @return true: 可用, false: 不可用
     */
     public static boolean available() {
         L.d(TAG, "method available, InitState：" + InitState.curState);
         if (InitState.curState != InitState.INITIALIZED) {
             return false;
         }
         //拿不到initParam时也返回可用
         return ESTGameData.getInstance().initParam == null || String.valueOf(2).equals(ESTGameData.getInstance().initParam.adultType);
     }

    /**
     * Builds {"type":"3","data":"1","msg":...}, adding libraryDir when InitData has one, and sends
     * the same string to gameCaller and AndroidCaller. Nothing is sent when no gameCaller is set,
     * and errors are only logged.
     */
    private static void initSuccessCallback() {
        try {
            JsonObject initJsonObject = new JsonObject();
            initJsonObject.addProperty("type", "3");
            initJsonObject.addProperty("data", INIT_STATUS_SUCC_CALLBACK);
            initJsonObject.addProperty("msg", "初始化成功");
            if(null != InitData.getInstance().libraryDir) {
                initJsonObject.addProperty("libraryDir",InitData.getInstance().libraryDir.getAbsolutePath());
            }
            if (null != ESTGameData.getInstance().gameCaller) {
                ESTGameData.getInstance().gameCaller.call(initJsonObject.toString());
                AndroidCaller.getInstance().call(initJsonObject.toString());
            }
        } catch (Exception e) {
            L.e(TAG, "initSuccessCallback error : " + e.getMessage());
        }
    }

    /**
     * Error details are nested as a JSON string inside "msg". For example, code 2 with msg "x"
     * gives data "0" and msg {"errorCode":"2","errorMsg":"x"} in string form.
     */
    private static void initFailCallback(int code, String msg) {
        try {
            JsonObject initJsonObject = new JsonObject();
            initJsonObject.addProperty("type", "3");
            initJsonObject.addProperty("data", INIT_STATUS_FAILED_CALLBACK);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("errorCode", code + "");
            jsonObject.addProperty("errorMsg", msg);
            initJsonObject.addProperty("msg", jsonObject.toString());
            if (null != ESTGameData.getInstance().gameCaller) {
                ESTGameData.getInstance().gameCaller.call(initJsonObject.toString());
                AndroidCaller.getInstance().call(initJsonObject.toString());
            }
        } catch (Exception e) {
            L.e(TAG, "initFailCallback error : " + e.getMessage());
        }
    }

    /**
     * 启动或者跳转直播控制面板，游戏层需要在开始直播时主动调用
     *
     * @param params 直播参数
     */
    public static void showPanel(Context context, String params) {
        Log.d(TAG, String.format("method showPanel ,Context = %s, params = %s productId = %s", context, params, PluginDataHolder.getInstance().broadcastingProductId));
        // If the SDK is not available, the call returns silently with no message to the game.
        if (!available()) {
            return;
        }
        //开播中时，不再拉起面板
        if(PluginDataHolder.getInstance().broadcastingState == BroadcastingState.BROADCASTING){
            Log.d(TAG, "method showPanel, BroadcastingState = " + PluginDataHolder.getInstance().broadcastingState);
            return;
        }
        Bundle bundle = new Bundle();

        try {
            // Only entry_type is forwarded to the panel. optInt gives 0 when the key is missing,
            // and a parse failure leaves the bundle without the key but the panel still opens.
            JSONObject json = new JSONObject(params);
            int entry_type = json.optInt("entry_type");
            bundle.putInt("entry_type", entry_type);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "showPanel, parse json error : " + e.getMessage());
        }

        // The full raw params are kept for the plugin, and productId takes the value of
        // broadcastingProductId.
        PluginDataHolder.getInstance().recordParam = params;
        PluginDataHolder.getInstance().productId = PluginDataHolder.getInstance().broadcastingProductId;
        //判断开启开播开关
        boolean broadcastingSwitch = ("" + BcConstants.SWITCH_STATUS.OPEN).equals(PluginDataHolder.getInstance().authBean.config_key.get("kaibo_switch"));
        if(broadcastingSwitch){
            try {
                Activity activity;
                // A non-Activity context falls back to the UE4 game activity found by reflection,
                // which is null in games without that class.
                if (!(context instanceof Activity)) {
                    activity = getGameActivity();
                } else {
                    activity = (Activity) context;
                }

                if (null != activity) {
                    L.d(TAG, "register foreground check");
                    ForegroundCheck foregroundCheck = ForegroundCheck.getInstance();
                    // Remembered for finishBroadcasting, which unregisters the foreground check on
                    // this activity's application.
                    activityWr = new WeakReference<>(activity);
                    foregroundCheck.init(activity.getApplication());
                } else {
                    L.e(TAG, "register foreground check failed");
                }
            }catch (Exception e) {
                L.e(TAG, "register foreground error : " + e.getMessage());
            }
            // Runs even when foreground registration failed. The plugin zip prepared during init
            // is passed with the entry activity name and the bundle.
            Shadow.startActivity(context, InitData.getInstance().pluginZipFile, BcConstants.INTENT.BROADCAST_ENTRY_ACTIVITY, bundle);

        }else {
           Log.e(TAG, "showPanel failed, kaibo_switch is closed");
        }

    }

    /**
     * 获取抖音帐号数据
     *
     * @param context
     */
    public static void getDouyinAccountData(Context context) {
        // Early exits still reply with error code 1, so the game gets a getDouyinAccountData
        // message instead of no answer.
        Log.d(TAG, "method getDouyinAccountData");
        if (!available()) {
            Log.d(TAG, "method getDouyinAccountData, available is false");
            buildDouyinAccountCallback(null, ERROR_CODE_DOUYIN_DATA_OTHER, false);
            return;
        }

        Activity activity;
        if (!(context instanceof Activity)) {
            activity = getGameActivity();
        } else {
            activity = (Activity) context;
        }
        if (null == activity) {
            Log.d(TAG, "method getDouyinAccountData, activity is null");
            buildDouyinAccountCallback(null, ERROR_CODE_DOUYIN_DATA_OTHER, false);
            return;
        }
        // false keeps the current login: only a token is fetched, with no login step.
        doInitDouyinSdk(activity, false);
    }

    /**
     * 先重新授权抖音，拿新的帐号，然后再获取抖音帐号数据
     *
     * @param context
     */
    public static void reAuthGetDouyinAccountData(Context context) {
        // Same flow as getDouyinAccountData but with clearLogin true: the user is logged out and
        // logged in again, and replies carry type reAuthGetDouyinAccountData.
        Log.d(TAG, "method reAuthDouyinThenGetAccountData");
        if (!available()) {
            Log.d(TAG, "method reAuthDouyinThenGetAccountData, available is false");
            buildDouyinAccountCallback(null, ERROR_CODE_DOUYIN_DATA_OTHER, true);
            return;
        }

        Activity activity;
        if (!(context instanceof Activity)) {
            activity = getGameActivity();
        } else {
            activity = (Activity) context;
        }
        if (null == activity) {
            Log.d(TAG, "method reAuthDouyinThenGetAccountData, activity is null");
            buildDouyinAccountCallback(null, ERROR_CODE_DOUYIN_DATA_OTHER, true);
            return;
        }
        doInitDouyinSdk(activity, true);
    }

    /**
     * The Douyin SDK is initialized only when it is not yet initialized; otherwise the flow goes
     * straight to the login check. An init failure replies with error code 2.
     */
    private static void doInitDouyinSdk(final Activity activity, final boolean clearLogin) {
        if (!DouyinBCSManager.getInstance().isDouyinSDKInit()) { // 如果未初始化，进行初始化操作
            DouyinBCSManager.getInstance().init(activity, new DouyinBroadcastCallback() {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    Log.d(TAG, "method getDouyinAccountData, douyin init success");
                    // 初始化成功后检查是否需要登录抖音账号
                    checkWhetherToLoginInDouyin(activity, clearLogin);
                }

                @Override
                public void onFailed(int code, String msg) {
                    super.onFailed(code, msg);
                    Log.d(TAG, "method getDouyinAccountData, douyin init fail, code = " + code + " message = " + msg);
                    buildDouyinAccountCallback(null, ERROR_CODE_DOUYIN_DATA_INIT, clearLogin);
                }
            });
        } else {
            checkWhetherToLoginInDouyin(activity, clearLogin);
        }
    }

    private static void checkWhetherToLoginInDouyin(Activity activity, boolean clearLogin) {
        Log.d(TAG, "method getDouyinAccountData, clearLogin = " + clearLogin);
        if (!clearLogin) {
            // 如果不需要重新授权登录，获取token
            doGetDouyinToken(new DouyinTokenCallback() {
                @Override
                public void onSuccess(Token token) {
                    buildDouyinAccountCallback(token, 0, false);
                }

                @Override
                public void onFail() {
                    buildDouyinAccountCallback(null, ERROR_CODE_DOUYIN_DATA_TOKEN, false);
                }
            });
        } else {
            // 如果需要重新授权登录
            DouyinBCSManager.getInstance().quitLogin();
            DouyinBCSManager.getInstance().login(activity, new DouyinBroadcastCallback() {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    Log.d(TAG, "method getDouyinAccountData, login succeed");

                    // 登录成功后获取accessToken
                    doGetDouyinToken(new DouyinTokenCallback() {
                        @Override
                        public void onSuccess(Token token) {
                            buildDouyinAccountCallback(token, 0, true);
                        }

                        @Override
                        public void onFail() {
                            buildDouyinAccountCallback(null, ERROR_CODE_DOUYIN_DATA_TOKEN, true);
                        }
                    });
                }

                @Override
                public void onFailed(int code, String msg) {
                    super.onFailed(code, msg);
                    Log.d(TAG, "method getDouyinAccountData, login failed, code = " + code + " message = " + msg);
                    // A login failure replies with code 3. A token failure after a successful
                    // login replies with code 4.
                    buildDouyinAccountCallback(null, ERROR_CODE_DOUYIN_DATA_LOGIN, true);
                }
            });
        }
    }

    /**
     * Delivers a usable token through exactly one of onSuccess or onFail per path. A stored
     * unexpired token is returned as is, an expired one is refreshed and read again, and a missing
     * one fails at once.
     */
    private static void doGetDouyinToken(final DouyinTokenCallback callback) {
        final Token token = DouyinBCSManager.getInstance().getAccessToken();
        Log.d(TAG, "method getDouyinAccountData, token = " + token);
        if (null != token) {
            // expireAt is compared with the current time in epoch milliseconds, so any expireAt
            // before now counts as expired.
            if (token.expireAt < System.currentTimeMillis()) {
                // 如果token过期刷新token
                DouyinBCSManager.getInstance().refreshAccessToken(new DouyinBroadcastCallback() {
                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        Log.d(TAG, "method getDouyinAccountData, refresh accessToken succeed");
                        // The refresh callback carries no token, so the new one is read back from
                        // the manager.
                        final Token newToken = DouyinBCSManager.getInstance().getAccessToken();
                        if (null != newToken) {
                            callback.onSuccess(newToken);
                        } else {
                            Log.e(TAG, "method getDouyinAccountData, token is null");
                            callback.onFail();
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        super.onFailed(code, msg);
                        Log.d(TAG, "method getDouyinAccountData, refresh accessToken failed, code = " + code
                                + " message = " + msg);
                        callback.onFail();
                    }
                });
            } else {
                Log.d(TAG, "method getDouyinAccountData, get token success, openid: " + token.openId);
                callback.onSuccess(token);
            }
        } else {
            Log.e(TAG, "method getDouyinAccountData, token is null");
            callback.onFail();
        }
    }

    /**
     * Runs on a new thread, including the getAccountInfo call. Only the final delivery is posted
     * to the main looper, so the game callers are invoked on the main thread. Exceptions are
     * logged and no message is sent.
     */
    private static void buildDouyinAccountCallback(final Token token, final int errorCode, final boolean isReAuth) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean success = false;
                    final JsonObject jsonObject = new JsonObject();
                    JsonObject dataJson = new JsonObject();
                    dataJson.addProperty("type", isReAuth ? "reAuthGetDouyinAccountData" : "getDouyinAccountData");
                    // A null token means an earlier step failed, and errorCode is passed through
                    // unchanged, for example 4 after a token failure.
                    if (null == token) {
                        dataJson.addProperty("status", "0");
                        dataJson.addProperty("error_code", errorCode);
                    } else {
                        AccountInfoResp userInfo = DouyinBCSManager.getInstance().getAccountInfo();
                        if (userInfo != null) {
                            if (userInfo.statusCode == 0) {
                                // Success needs statusCode 0 and a non-empty nickname, avatar,
                                // openid and access token. Any miss, a non-zero status or null
                                // account info reports code 5.
                                if (!TextUtils.isEmpty(userInfo.nickName) && !TextUtils.isEmpty(userInfo.avatarLarge) && !TextUtils.isEmpty(token.openId) && !TextUtils.isEmpty(token.accessToken)) {
                                    success = true;
                                    dataJson.addProperty("status", "1");
                                    dataJson.addProperty("nickname", userInfo.nickName);
                                    dataJson.addProperty("avatar", userInfo.avatarLarge);
                                    dataJson.addProperty("openid", token.openId);
                                    dataJson.addProperty("access_token", token.accessToken);
                                    Log.d(TAG, "method getDouyinAccountData success, nickname = " + userInfo.nickName + ", avatar_large = " + userInfo.avatarLarge + ", openid = " + token.openId);
                                } else {
                                    dataJson.addProperty("status", "0");
                                    dataJson.addProperty("error_code", ERROR_CODE_DOUYIN_DATA_ACCOUNT);
                                    Log.e(TAG, "method getDouyinAccountData failed, nickname = " + userInfo.nickName + ", avatar_large = " + userInfo.avatarLarge + ", openid = " + token.openId + ", access_token empty = " + TextUtils.isEmpty(token.accessToken));
                                }
                            } else {
                                dataJson.addProperty("status", "0");
                                dataJson.addProperty("error_code", ERROR_CODE_DOUYIN_DATA_ACCOUNT);
                                Log.e(TAG, "method getDouyinAccountData, get account info failed, code = " + userInfo.statusCode + ", message = " + userInfo.prompts);
                            }
                        } else {
                            dataJson.addProperty("status", "0");
                            dataJson.addProperty("error_code", ERROR_CODE_DOUYIN_DATA_ACCOUNT);
                            Log.e(TAG, "method getDouyinAccountData, account info is null");
                        }
                    }

                    jsonObject.addProperty("type",TYPE_NORMAL_CALLBACK);
                    // "data" holds the inner object as a string. A token failure gives
                    // {"type":"4","data":"{\"type\":\"getDouyinAccountData\",\"status\":\"0\",\"error_code\":4}","msg":"获取失败"}.
                    jsonObject.addProperty("data", dataJson.toString());
                    jsonObject.addProperty("msg", success ? "获取成功" : "获取失败");

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != ESTGameData.getInstance().gameCaller) {
                                ESTGameData.getInstance().gameCaller.call(jsonObject.toString());
                                AndroidCaller.getInstance().call(jsonObject.toString());
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "method getDouyinAccountData, error: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * 结束直播
     */
    public static boolean finishBroadcasting(Context context, String params) {
        // Only the broadcasting state proceeds; otherwise the method returns false without calling
        // the plugin.
        if (PluginDataHolder.getInstance().broadcastingState != BroadcastingState.BROADCASTING) {
            L.d(TAG, "method finishBroadcasting, BroadcastingState = " + PluginDataHolder.getInstance().broadcastingState);
            return false;
        }

        try {
            L.d(TAG, "method finishBroadcasting real exec");
            // Asks the plugin's notify class to end the broadcast with the game's params. Every
            // callback method only logs.
            Shadow.callMethod(context, BcConstants.GAMENOTIFY.GAMENOTIFY_CLASS, BcConstants.GAMENOTIFY.GAMENOTIFY_FINISH_BROADCASTING,
                    params, new EnterCallback() {
                        @Override
                        public void onShowLoadingView(View view) {
                            L.d(TAG, "method finishBroadcasting onShowLoadingView ");
                        }

                        @Override
                        public void onCloseLoadingView() {
                            L.d(TAG, "method finishBroadcasting onCloseLoadingView ");
                        }

                        @Override
                        public void onEnterComplete() {
                            L.d(TAG, "method finishBroadcasting onEnterComplete ");
                        }

                        @Override
                        public void onEnterError(String msg) {
                            L.d(TAG, "method finishBroadcasting onEnterError :  " + msg);
                        }

                        @Override
                        public void onLoadComplete(Map<String, Object> extraInfo) {
                        }

                    });
            try{
            // A non-Activity context falls back to the activity recorded by showPanel, then to the
            // UE4 game activity.
            Activity activity = (context instanceof Activity) ? (Activity) context
                    : (activityWr != null ? activityWr.get() : null);
            if (null == activity) {
                activity = getGameActivity();
            }
            if (null != activity){
                L.d(TAG, "unregister foreground check");
                ForegroundCheck foregroundCheck = ForegroundCheck.getInstance();
                // This undoes the registration made in showPanel. A failure here is logged and
                // does not change the returned value.
                foregroundCheck.unInit(activity.getApplication());
            }}
            catch (Exception e){
                L.e(TAG, "register foreground error : " + e.getMessage());
            }

            // true only reports that the plugin call returned without throwing.
            return true;
        } catch (Exception e) {
            L.e(TAG, "method finishBroadcasting err, message= " + e.getMessage());
        }

        return false;
    }

    /**
     * 已废弃的方法，调用无效果
     *
     * @param context
     * @param packageName 此参数无用，传空字符串即可
     */
    @Deprecated
    public static void initUnityDemoSetting(Context context, String packageName) {
        Log.w(TAG, "initUnityDemoSetting is deprecated, Do not use!!!");
    }

    /**
     * 由游戏层更新开播参数（adultType、nickName、avatarUrl），空值不覆盖原有参数
     *
     * @param params
     */
    public static void updateStartParams(String params) {
        // Each of adultType, nickName and avatarUrl is written only when non-empty, because
        // optString yields "" for a missing key. For example, {"nickName":"A"} changes only the
        // nickname. Writes go to PluginDataHolder's initParam.
        L.d(TAG, String.format("method updateStartParams, params = %s", params));
        if (TextUtils.isEmpty(params) ) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(params);

            String adultType = jsonObject.optString("adultType");
            if (!TextUtils.isEmpty(adultType)) {
                PluginDataHolder.getInstance().initParam.adultType = adultType;
            }

            String nickName = jsonObject.optString("nickName");
            if (!TextUtils.isEmpty(nickName)) {
                PluginDataHolder.getInstance().initParam.nickName = nickName;
            }

            String avatarUrl = jsonObject.optString("avatarUrl");
            if (!TextUtils.isEmpty(avatarUrl)) {
                PluginDataHolder.getInstance().initParam.avatarUrl = avatarUrl;
            }
        } catch (Exception e) {
            L.e(TAG, "method updateStartParams err, message= " + e.getMessage());
        }
    }

    /**
     * 获取直播状态
     * @param context
     */
    public static void getBroadcastingStatus(Context context) {
        L.d(TAG, "call getBroadcastingStatus");
        if (!available()) {
            L.d(TAG, "method getBroadcastingStatus, available is false");
            return;
        }
        try {
            // Invokes the plugin's status query with empty params and no callback. This method
            // returns nothing.
            Shadow.callMethod(context, BcConstants.GAMENOTIFY.GAMENOTIFY_CLASS, BcConstants.GAMENOTIFY.GAMENOTIFY_GET_BROADCAST_STATUS,
                    "", null);

        } catch (Exception e) {
            L.e(TAG, "method getBroadcastingStatus error, message: " + e.getMessage());
        }
    }

    /**
     * 获取ue4游戏的activity
     */
    private static Activity getGameActivity() {

        try {
            // The class is looked up by name, so the code runs in games without it. When it is
            // absent, the exception is caught and null is returned.
            final Class<?> threadClass = Class.forName("com.epicgames.ue4.GameActivity");
            final Method method = threadClass.getDeclaredMethod("getActivity");
            // getActivity is invoked as a static method with a null receiver. A result that is not
            // an Activity also yields null.
            final Object activity = method.invoke(null);
            if (activity instanceof Activity) {
                return (Activity) activity;
            } else {
                Log.e(TAG, "getGameActivity error, instance is not Activity");
            }
        } catch (Exception e) {
            Log.e(TAG, "getGameActivity error, msg = " + e.getMessage());
        }
        return null;
    }
}
