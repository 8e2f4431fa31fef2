/*
 * Wraps the Douyin broadcast SDK behind one lazily created instance. init configures the SDK from
 * plugin config, and each SDK call after it first checks that the SDK reports ready, returning
 * early, false or null otherwise. startBroadcast opens the SDK's broadcast dialog on the main
 * thread and turns each bridge callback into a JSON payload tagged with a typeCode;
 * callShadowMethodStartBroadcast then forwards that payload through Shadow. The text switch and
 * tips read from the last startBroadcast arguments, and the optional "more" dialog, are state
 * shared across calls. getDouyinAccountData chains a token lookup, a refresh when the token has
 * expired, and an account-info fetch on a background thread.
 */
package com.tencent.estvbc.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.android.dy.sdk.api.log.DYLogger;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastApi;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastBridge;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastCallback;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastConfig;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastParams;
import com.bytedance.android.openlive.broadcast.api.model.AccountInfoResp;
import com.bytedance.android.openlive.broadcast.api.model.EndLiveResp;
import com.bytedance.android.openlive.broadcast.api.model.ResumeLiveResp;
import com.bytedance.android.openlive.broadcast.api.model.StartLiveResp;
import com.bytedance.android.openlive.broadcast.api.model.Token;
import com.tencent.estvbc.callback.DouyinAccountDataCallback;
import com.tencent.estvbc.callback.DouyinTokenCallback;
import com.tencent.estvbc.host.Shadow;
import com.tencent.estvbc.shadow.common.InitParamBean;
import com.tencent.estvbc.shadow.common.PluginDataHolder;
import com.tencent.estvbc.view.DouyinMoreDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DouyinBCSManager {
    private static final String TAG = "DouyinBCSManager";

    /**
     * These are the typeCode values written into the start-broadcast payload: -1 for onError, 0
     * for onCreateResult, 1 for onContinueResult, 2 for onCancelClick and 3 for onClosed.
     * onCloseClick sends nothing.
     */
    private static final int DOUYIN_BROADCAST_ON_ERROR = -1;

    private static final int DOUYIN_BROADCAST_ON_RESULT = 0;
    private static final int DOUYIN_BROADCAST_ON_CONTINUE = 1;
    private static final int DOUYIN_BROADCAST_ON_CANCEL = 2;
    private static final int DOUYIN_BROADCAST_ON_CLOSE = 3;

    /**
     * Both are set from the arguments of the last startBroadcast call; they keep their old values
     * if that JSON fails to parse.
     */
    private boolean douyinTextSwitch = false;
    private String douyinTextTips = "";

    /**
     * The dialog is created on the first more-click and reused by later clicks. Only onClosed
     * drops it; handleBackGroundDialog hides it but keeps the reference.
     */
    private DouyinMoreDialog dialog;

    private DouyinBCSManager() {
    }

    public static DouyinBCSManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The holder class makes creation lazy and thread-safe through class initialization, without
     * locking in getInstance.
     */
    private static final class Holder {
        private static final DouyinBCSManager INSTANCE = new DouyinBCSManager();
    }

    public boolean enableTextSwitch() {
        return douyinTextSwitch;
    }

    public String getTextRuleString() {
        return douyinTextTips;
    }

    public boolean isDouyinSDKInit() {
        return DouyinBroadcastApi.isBroadcastReady();
    }

    public void init(final Activity activity, DouyinBroadcastCallback douyinBroadcastCallback) {
        // A second init after the SDK is ready does nothing, so the callback passed to that call
        // is not used.
        if (DouyinBroadcastApi.isBroadcastReady()) {
            L.d(TAG, "douyin sdk already init");
            return;
        }

        // This runs before the config checks, so SDK debug logging is switched on even when init
        // then returns early.
        if (L.DEBUG) {
            // 抖音SDK本体日志打开
            DYLogger.openDebugMode();
        }

        try {
            String configString = PluginDataHolder.getInstance().appConfig;
            // If the plugin config or sdkAppId is missing, init ends with only a log line and the
            // callback is not handed to the SDK, so a caller waiting on it gets no result from
            // this call.
            if (TextUtils.isEmpty(configString)) {
                L.d(TAG, "call douyin init, appConfig is empty");
                return;
            }
            InitParamBean initParamBean = PluginDataHolder.getInstance().initParam;
            if (initParamBean == null || TextUtils.isEmpty(initParamBean.sdkAppId)) {
                L.d(TAG, "call douyin init, sdkAppId is empty");
                return;
            }

            // Only JSONException is caught here: the config string must be a JSON object, or init
            // stops at parsing with just a log line.
            JSONObject params = new JSONObject(configString);
            DouyinBroadcastConfig douyinBroadcastConfig = new DouyinBroadcastConfig();
            douyinBroadcastConfig.application = activity.getApplication();
            douyinBroadcastConfig.sdkInitCallback = douyinBroadcastCallback;
            DouyinBroadcastParams douyinParams = douyinBroadcastConfig.params;
            // optString yields an empty string when "douyin_bcs_appid" is absent, so init still
            // proceeds with an empty appId.
            douyinParams.appId = params.optString("douyin_bcs_appid");
            // The host's sdkAppId is passed as the SDK's appName, not as its appId.
            douyinParams.appName = initParamBean.sdkAppId;
            douyinParams.isDebug = L.DEBUG;
            // 不采集抖音OAId
            douyinParams.disableOAId = true;
            // 不采集抖音AndroidId
            douyinParams.disableAndroidId = true;
            L.d(TAG, "====== real douyin sdk init exec ======");
            DouyinBroadcastApi.showBroadcastInitLoading(activity);
            DouyinBroadcastApi.init(douyinBroadcastConfig);
        } catch (JSONException e) {
            L.e(TAG, "init douyin sdk failed, error: " + e.getMessage());
        }
    }

    public void login(Activity activity, DouyinBroadcastCallback douyinBroadcastCallback) {
        if (!isDouyinSDKInit()) {
            L.d(TAG, "douyin sdk not init ready");
            return;
        }
        // 登录结果通过DouyinBroadcastCallback回调出来
        L.d(TAG, "====== real douyin sdk login exec ======");
        // The three true flags are passed to the SDK's login unchanged. The result arrives only
        // through the callback, never as a return value.
        DouyinBroadcastApi.login(activity, true, true, true, douyinBroadcastCallback);
    }

    public boolean isAuthorized() {
        if (!isDouyinSDKInit()) {
            L.d(TAG, "douyin sdk not init ready");
            return false;
        }
        L.d(TAG, "====== real douyin sdk isAuthorized exec ======");
        return DouyinBroadcastApi.isAuthorized();
    }

    public AccountInfoResp getAccountInfo() {
        if (!isDouyinSDKInit()) {
            L.d(TAG, "douyin sdk not init ready");
            return null;
        }
        L.d(TAG, "====== real douyin sdk getAccountInfo exec ======");
        return DouyinBroadcastApi.getAccountInfo();
    }

    /**
     * 抖音SDK开播逻辑: <p>
     * <p>
     * 1. {@link DouyinBCSManager#startBroadcast(Activity, String)} 用作开播 <p>
     * 2. 用start方法开播，底层会调用抖音SDK提供的接口开播  <p>
     * 3. 开播结果通过 DouyinBroadcastBridge 桥接类回调出来，需要注意的是：回调可能是通过 onError回调出来  <p>
     * 4. 各回调结果通过 callShadowMethodStartBroadcast 转发出去  <p>
     */
    public void startBroadcast(Activity activity, String jsonString) {
        // When the SDK is not ready, this returns before any parsing or callback, so the shadow
        // side receives no payload at all.
        if (!isDouyinSDKInit()) {
            L.d(TAG, "douyin sdk not init ready");
            return;
        }
        L.d(TAG, "startBroadcast params: " + jsonString);
        final Activity finalActivity = activity;
        boolean banner = false;
        try {
            // Only the string "1" turns on the banner and the text switch; any other value,
            // including a missing key, turns them off. A parse failure leaves banner false and
            // keeps the text settings from the previous call.
            JSONObject args = new JSONObject(jsonString);
            banner = TextUtils.equals("1", args.optString("kaibo_douyin_banner"));
            douyinTextSwitch = TextUtils.equals("1", args.optString("kaibo_text_switch"));
            douyinTextTips = args.optString("kaibo_text_tips");
        } catch (JSONException e) {
            // ignore
        }

        // One JSONObject is shared by all callbacks of this broadcast, so keys set by an earlier
        // callback stay in later payloads. For example, after onCreateResult, an onClosed payload
        // still carries statusCode and openRoomId next to typeCode 3 and closeCode.
        final JSONObject startBroadcastResult = new JSONObject();
        final Map<String, String> hostConfigInfo = new HashMap<>();
        // 将配置项透传给SDK
        hostConfigInfo.put("enable_banner_setting", banner ? "1" : "0");

        L.d(TAG, "====== real douyin sdk startBroadcast exec ======");
        // The SDK dialog is started from the main thread, so startBroadcast can be called from any
        // thread; it returns without waiting for the dialog.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // 使用携带对话框的开播接口
                DouyinBroadcastApi.startGameBroadcastWithDialog(activity, hostConfigInfo, new DouyinBroadcastBridge() {
                    @Override
                    public void onMoreClick() {
                        super.onMoreClick();
                        // Toggles the extra dialog: the first click creates it on this broadcast's
                        // activity, and later clicks show or hide that same instance.
                        if (dialog == null) {
                            dialog = new DouyinMoreDialog(activity);
                        }
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        } else {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onCloseClick() {
                        // The close button forwards no payload; the shadow side learns of a close
                        // only through onClosed.
                        super.onCloseClick();
                    }


                    @Override
                    public void onCancelClick() {
                        super.onCancelClick();
                        try {
                            // Only typeCode is set here, on top of whatever earlier callbacks
                            // already put into the shared payload.
                            startBroadcastResult.put("typeCode", DOUYIN_BROADCAST_ON_CANCEL);
                            callShadowMethodStartBroadcast(finalActivity, startBroadcastResult.toString());
                        } catch (JSONException e) {
                            L.e(TAG, "startGameBroadcastWithDialog onCancel error = " + e.getMessage());
                        }
                    }

                    @Override
                    public void onCreateResult(StartLiveResp result) {
                        super.onCreateResult(result);
                        try {
                            startBroadcastResult.put("typeCode", DOUYIN_BROADCAST_ON_RESULT);
                            // Copies the SDK's start response fields into the payload. Putting a
                            // null value removes that key rather than storing null.
                            startBroadcastResult.put("statusCode", result.statusCode);
                            startBroadcastResult.put("prompts", result.prompts);
                            startBroadcastResult.put("openRoomId", result.openRoomId);
                            startBroadcastResult.put("rtmpPushUrl", result.rtmpPushUrl);
                            startBroadcastResult.put("extraParams", result.extraParams);
                            callShadowMethodStartBroadcast(finalActivity, startBroadcastResult.toString());
                        } catch (JSONException e) {
                            L.e(TAG, "startGameBroadcastWithDialog onCreateResult error = " + e.getMessage());
                        }
                    }

                    @Override
                    public void onContinueResult(ResumeLiveResp result) {
                        super.onContinueResult(result);
                        try {
                            startBroadcastResult.put("typeCode", DOUYIN_BROADCAST_ON_CONTINUE);
                            startBroadcastResult.put("statusCode", result.statusCode);
                            startBroadcastResult.put("prompts", result.prompts);
                            startBroadcastResult.put("openRoomId", result.openRoomId);
                            // The resume response carries pushUrl where the create response
                            // carries rtmpPushUrl, so the payload key differs between typeCode 0
                            // and typeCode 1.
                            startBroadcastResult.put("pushUrl", result.pushUrl);
                            startBroadcastResult.put("extraParams", result.extraParams);
                            callShadowMethodStartBroadcast(finalActivity, startBroadcastResult.toString());
                        } catch (JSONException e) {
                            L.e(TAG, "startGameBroadcastWithDialog onContinueResult error = " + e.getMessage());
                        }
                    }

                    @Override
                    public void onClosed(int resultCode) {
                        super.onClosed(resultCode);
                        try {
                            // Dismisses and drops the extra dialog, so the next broadcast builds a
                            // fresh one on its own activity.
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                dialog = null;
                            }
                            // closeCode is the SDK's resultCode as given, with no mapping applied.
                            startBroadcastResult.put("typeCode", DOUYIN_BROADCAST_ON_CLOSE);
                            startBroadcastResult.put("closeCode", resultCode);
                            callShadowMethodStartBroadcast(finalActivity, startBroadcastResult.toString());
                        } catch (JSONException e) {
                            L.e(TAG, "startGameBroadcastWithDialog onClose error = " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(int statusCode, String prompts) {
                        // Start failures can arrive here instead of through onCreateResult. The
                        // payload then uses errorCode and errorMessage, not statusCode and
                        // prompts.
                        super.onError(statusCode, prompts);
                        try {
                            startBroadcastResult.put("typeCode", DOUYIN_BROADCAST_ON_ERROR);
                            startBroadcastResult.put("errorCode", statusCode);
                            startBroadcastResult.put("errorMessage", prompts);
                            callShadowMethodStartBroadcast(finalActivity, startBroadcastResult.toString());
                        } catch (JSONException e) {
                            L.e(TAG, "startGameBroadcastWithDialog onError error = " + e.getMessage());
                        }
                    }

                    @Override
                    public boolean canAttach(Activity activity) {
                        // Accepts attaching to any activity passed in.
                        return true;
                    }
                });
            }
        });
    }

    /**
     * 关闭直播，SDK未就绪时返回null
     */
    public EndLiveResp turnOffBroadcast(String openRoomId) {
        if (!isDouyinSDKInit()) {
            L.d(TAG, "douyin sdk not init ready");
            return null;
        }
        L.d(TAG, "====== real douyin sdk turnOffBroadcast exec ======");
        return DouyinBroadcastApi.turnOffBroadcast(openRoomId);
    }

    public void quitLogin() {
        if (!isDouyinSDKInit()) {
            L.d(TAG, "douyin sdk not init ready");
            return;
        }
        L.d(TAG, "====== real douyin sdk quitLogin exec ======");
        DouyinBroadcastApi.quitLogin();
    }

    public void handleBackGroundDialog() {
        // This only hides the dialog and keeps the reference, so the next more-click shows the
        // same instance again.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public Token getAccessToken() {
        if (!isDouyinSDKInit()) {
            L.d(TAG, "douyin sdk not init ready");
            return null;
        }
        L.d(TAG, "====== real douyin sdk getAccessToken exec ======");
        return DouyinBroadcastApi.getAccessToken();
    }

    public void refreshAccessToken(DouyinBroadcastCallback douyinBroadcastCallback) {
        if (!isDouyinSDKInit()) {
            L.d(TAG, "douyin sdk not init ready");
            return;
        }
        L.d(TAG, "====== real douyin sdk refreshAccessToken exec ======");
        // The refresh result comes only through the callback. getAccessToken must be called again
        // afterwards to read the new token, as getRealDouyinToken does.
        DouyinBroadcastApi.refreshToken(douyinBroadcastCallback);
    }

    public void getDouyinAccountData(DouyinAccountDataCallback callback) {
        // When the SDK is not ready, this returns without calling either callback method, so the
        // caller receives neither success nor failure.
        if (!isDouyinSDKInit()) {
            L.d(TAG, "douyin sdk not init ready");
            return;
        }
        getRealDouyinToken(new DouyinTokenCallback() {
            @Override
            public void onSuccess(final Token token) {
                // The account fetch runs on a new thread, so the callback is invoked from that
                // thread rather than from the caller's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AccountInfoResp resp = getInstance().getAccountInfo();
                        if (resp != null) {
                            // Only status 0 counts as success. 4019002 and every other nonzero
                            // code both end in onFail and differ only in the log text.
                            if (resp.statusCode == 0) {
                                callback.onSuccess(token, resp);
                            } else {
                                if (resp.statusCode == 4019002) {
                                    callback.onFail();
                                    L.e(TAG, "callHostMethod error, method = getDouyinAccountData, get account info failed because user unauthorized");
                                } else {
                                    callback.onFail();
                                    L.e(TAG, "callHostMethod error, method = getDouyinAccountData, get account info failed, code = "
                                            + resp.statusCode + ", message = " + resp.prompts);
                                }
                            }
                        } else {
                            // A null here comes either from the readiness check inside
                            // getAccountInfo or from the SDK itself.
                            callback.onFail();
                            L.e(TAG, "callHostMethod error, method = getDouyinAccountData, account info is null");
                        }
                    }
                }).start();
            }

            @Override
            public void onFail() {
                callback.onFail();
            }
        });
    }

    /**
     * Hands getDouyinAccountData a usable token. A current token is passed straight on, an expired
     * one is refreshed and then read again, and a missing one fails.
     */
    private void getRealDouyinToken(DouyinTokenCallback callback) {
        Token token = getInstance().getAccessToken();
        if (token != null) {
            // expireAt is compared with System.currentTimeMillis, so it is read as epoch
            // milliseconds. For example, expireAt 1000 with the clock at 2000 triggers a refresh,
            // while equal values do not.
            if (token.expireAt < System.currentTimeMillis()) {
                getInstance().refreshAccessToken(new DouyinBroadcastCallback() {
                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        // The refresh callback does not carry the token, so it is fetched again; a
                        // null token at this point fails the request.
                        Token refreshedToken = getInstance().getAccessToken();
                        if (refreshedToken != null) {
                            callback.onSuccess(refreshedToken);
                        } else {
                            L.e(TAG, "callHostMethod error, method = getDouyinAccountData, token is null");
                            callback.onFail();
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        // The SDK's failure code and message are only logged; the caller gets a
                        // bare onFail.
                        super.onFailed(code, msg);
                        L.e(TAG, "callHostMethod error, method = getDouyinAccountData, refresh access token failed, code = "
                                + code + ", message = " + msg);
                        callback.onFail();
                    }
                });
            } else {
                callback.onSuccess(token);
            }
        } else {
            L.e(TAG, "callHostMethod error, method = getDouyinAccountData, token is null");
            callback.onFail();
        }
    }

    /**
     * Forwards the payload string to startDouyinBroadcasting on the class named here, via
     * Shadow.callMethod with the given activity; the last argument is null.
     */
    private void callShadowMethodStartBroadcast(Activity activity, String args) {
        Shadow.callMethod(activity, "com.tencent.estv.broadcasting.gamenotify.GameNotifyUtil", "startDouyinBroadcasting", args, null);
    }
}
