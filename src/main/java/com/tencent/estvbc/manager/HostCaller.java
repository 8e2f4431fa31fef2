/*
 * Routes string-named requests from the plugin side to the Douyin broadcast wrapper and to a
 * reflective activity setter. callHostMethod matches method against fixed names; each branch reads
 * params as JSON where needed, calls DouyinBCSManager, and reports back through
 * HostCallback.onResult with 0 for success or -1 for failure, the payload usually a JSON string.
 * Several branches do their work on a new thread, so their callbacks fire off the calling thread.
 * Unknown names, setBroadcastingCallbackActivity, douyinStartBroadcast and douyinQuitLogin never
 * invoke the callback. The private helpers flatten SDK token and account objects into JSON.
 */
package com.tencent.estvbc.manager;

import android.text.TextUtils;

import com.bytedance.android.openlive.broadcast.DouyinBroadcastCallback;
import com.bytedance.android.openlive.broadcast.api.model.AccountInfoResp;
import com.bytedance.android.openlive.broadcast.api.model.EndLiveResp;
import com.bytedance.android.openlive.broadcast.api.model.Token;
import com.tencent.estvbc.BcSDKFacade;
import com.tencent.estvbc.callback.DouyinAccountDataCallback;
import com.tencent.estvbc.shadow.common.IHostCaller;
import com.tencent.estvbc.utils.DouyinBCSManager;
import com.tencent.estvbc.utils.L;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class HostCaller implements IHostCaller {

    private static final String TAG = "bcsdk_HostCaller";



    @Override
    public void callHostMethod(final String method, final String params, final HostCallback callback) {
        // params must be a JSON object holding wxEntryPath and callbackClazz; a parse failure is
        // logged only.
        if ("setBroadcastingCallbackActivity".equals(method)) {
            try {
                final JSONObject object = new JSONObject(params);
                setBroadcastingCallbackActivity(object.optString("wxEntryPath"),
                        object.optString("callbackClazz"));
            } catch (Exception e) {
                L.e(TAG, "callHostMethod error, method = setBroadcastingCallbackActivity, error = " + e.getMessage());
            }
        } else if ("douyinInit".equals(method)) {
            L.d(TAG, "call douyinInit in bcsdk");
            // The activity is held weakly by BcSDKFacade and may already be cleared; without it
            // init is skipped and the callback never fires.
            if (BcSDKFacade.activityWr.get() != null) {
                DouyinBCSManager.getInstance().init(BcSDKFacade.activityWr.get(),
                        new DouyinBroadcastCallback() {
                            @Override
                            public void onSuccess() {
                                super.onSuccess();
                                callback.onResult(0, "");
                            }

                            @Override
                            public void onFailed(int code, String msg) {
                                super.onFailed(code, msg);
                                // Init failure is reported as plain text, unlike the JSON failure
                                // payload that login sends.
                                callback.onResult(-1, "douyin sdk init fail, code = " + code + " message = " + msg);
                            }
                        });
            } else {
                L.e(TAG, "callHostMethod error, method = douyinInit, activity is null");
            }
        } else if ("douyinLogin".equals(method)) {
            L.d(TAG, "call douyinLogin");
            if (BcSDKFacade.activityWr.get() != null) {
                DouyinBCSManager.getInstance().login(BcSDKFacade.activityWr.get(),
                        new DouyinBroadcastCallback() {
                            @Override
                            public void onSuccess() {
                                super.onSuccess();
                                callback.onResult(0, "");
                            }

                            @Override
                            public void onFailed(int code, String msg) {
                                // The login failure payload is JSON such as
                                // {"code":<code>,"prompts":<msg>}; if building it throws, the
                                // callback is not invoked at all.
                                try {
                                    JSONObject object = new JSONObject();
                                    object.put("code", code);
                                    object.put("prompts", msg);
                                    callback.onResult(-1, object.toString());
                                } catch (JSONException e) {
                                    L.e(TAG, "callHostMethod error, method = douyinLogin, error = " + e.getMessage());
                                }
                            }
                        });
            } else {
                L.e(TAG, "callHostMethod error, method = douyinLogin, activity is null");
            }
        } else if ("douyinIsAuthorized".equals(method)) {
            L.d(TAG, "call douyinIsAuthorized");
            try {
                boolean res = DouyinBCSManager.getInstance().isAuthorized();
                JSONObject object = new JSONObject();
                // The flag is sent as the string "1" or "0", not a JSON boolean, and the call
                // always reports code 0.
                object.put("isAuthorized", res ? "1" : "0");
                callback.onResult(0, object.toString());
            } catch (JSONException e) {
                L.e(TAG, "callHostMethod error, method = douyinIsAuthorized, error = " + e.getMessage());
            }
        } else if ("douyinGetAccountInfo".equals(method)) {
            L.d(TAG, "call douyinGetAccountInfo");
            // getAccountInfo runs on a fresh thread, so onResult is called from that thread; any
            // exception is logged and no result is sent.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = getAccountInfo();
                        callback.onResult(0, object.toString());
                    } catch (Exception e) {
                        L.e(TAG, "callHostMethod error, method = douyinGetAccountInfo, error = " + e.getMessage());
                    }
                }
            }).start();
        } else if ("douyinStartBroadcast".equals(method)) {
            L.d(TAG, "call douyinStartBroadcast");
            if (BcSDKFacade.activityWr.get() != null) {
                // The raw params string goes to startBroadcast unchanged; this branch gives no
                // result to the callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DouyinBCSManager.getInstance().startBroadcast(BcSDKFacade.activityWr.get(),
                                params);
                    }
                }).start();
            } else {
                L.e(TAG, "callHostMethod error, method = douyinStartBroadcast, activity is null");
            }
        } else if ("douyinTurnOffBroadcast".equals(method)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = new JSONObject(params);
                        // roomId becomes an empty string if params lacks it.
                        String roomId = object.optString("roomId");
                        L.d(TAG,"call douyinTurnOffBroadcast, roomId = " + roomId);
                        EndLiveResp resp = DouyinBCSManager.getInstance().turnOffBroadcast(roomId);
                        JSONObject retObject = new JSONObject();
                        // A null response still reports code 0, with the payload "{}".
                        if (resp != null) {
                            retObject.put("statusCode", resp.statusCode);
                            retObject.put("prompts", resp.prompts);
                        }
                        callback.onResult(0, retObject.toString());
                    } catch (Exception e) {
                        L.e(TAG, "callHostMethod error, method = douyinTurnOffBroadcast, error = " + e.getMessage());
                    }
                }
            }).start();
        } else if ("douyinQuitLogin".equals(method)) {
            L.d(TAG, "call douyinQuitLogin");
            // Runs synchronously and sends no callback.
            DouyinBCSManager.getInstance().quitLogin();
        } else if ("douyinGetAccessToken".equals(method)) {
            L.d(TAG, "call douyinGetAccessToken");
            try {
                JSONObject accessTokenJson = getAccessToken();
                callback.onResult(0, accessTokenJson.toString());
            } catch (JSONException e) {
                L.e(TAG, "callHostMethod error, method = douyinGetAccessToken, error = " + e.getMessage());
            }
        } else if ("douyinRefreshAccessToken".equals(method)) {
            L.d(TAG, "call douyinRefreshAccessToken");
            DouyinBCSManager.getInstance().refreshAccessToken(new DouyinBroadcastCallback() {
                // result belongs to this callback object; onFailed adds code and msg to it while
                // it is still empty, giving {"code":...,"msg":...}.
                JSONObject result = new JSONObject();
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    try {
                        // After a successful refresh the token is read again, so the payload
                        // matches douyinGetAccessToken.
                        result = getAccessToken();
                        callback.onResult(0, result.toString());
                    } catch (JSONException e) {
                        L.e(TAG, "callHostMethod error, method = douyinGetAccessToken, error = " + e.getMessage());
                    }
                }

                @Override
                public void onFailed(int code, String msg) {
                    super.onFailed(code, msg);
                    try {
                        result.put("code", code);
                        result.put("msg", msg);
                        callback.onResult(-1, result.toString());
                    } catch (JSONException e) {
                        L.e(TAG, "callHostMethod error, method = douyinRefreshAccessToken, error = " + e.getMessage());
                    }
                }
            });
        } else if ("douyinGetAccountData".equals(method)) {
            L.d(TAG, "call douyinGetAccountData");
            DouyinBCSManager.getInstance().getDouyinAccountData(new DouyinAccountDataCallback() {
                @Override
                public void onSuccess(Token token, AccountInfoResp accountInfo) {
                    try {
                        JSONObject result = buildAccountResult(token, accountInfo);
                        callback.onResult(0, result.toString());
                    } catch (JSONException e) {
                        L.e(TAG, "callHostMethod error, method = douyinGetAccountData, error = " + e.getMessage());
                    }
                }

                @Override
                public void onFail() {
                    // Failure carries no details, only code -1 and an empty string.
                    callback.onResult(-1, "");
                }
            });
        }
    }

    /**
     * Returns an empty JSON object when no token is held; otherwise open_id, access_token and
     * expire_at in snake_case.
     */
    private JSONObject getAccessToken() throws JSONException {
        Token token = DouyinBCSManager.getInstance().getAccessToken();
        JSONObject accessTokenJson = new JSONObject();
        if (token != null) {
            accessTokenJson.put("open_id", token.openId);
            accessTokenJson.put("access_token", token.accessToken);
            accessTokenJson.put("expire_at", token.expireAt);
        }
        return accessTokenJson;
    }

    /**
     * Called from a worker thread; a null response yields an empty object, which the caller still
     * reports with code 0.
     */
    private JSONObject getAccountInfo() throws JSONException {
        AccountInfoResp accountInfo = DouyinBCSManager.getInstance().getAccountInfo();
        JSONObject retObject = new JSONObject();
        if (accountInfo != null) {
            retObject.put("status_code", accountInfo.statusCode);
            retObject.put("prompts", accountInfo.prompts);
            retObject.put("nickname", accountInfo.nickName);
            retObject.put("avatar_thumb", accountInfo.avatarThumb);
            retObject.put("avatar_medium", accountInfo.avatarMedium);
            retObject.put("avatar_large", accountInfo.avatarLarge);
        }
        return retObject;
    }

    /**
     * Expects both token and accountInfo to be non-null, as it does not check them; note the key
     * is "openid" here but "open_id" in getAccessToken.
     */
    private JSONObject buildAccountResult(Token token, AccountInfoResp accountInfo) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("openid", token.openId);
        result.put("access_token", token.accessToken);
        result.put("nickname", accountInfo.nickName);
        result.put("avatar_thumb", accountInfo.avatarThumb);
        result.put("avatar_medium", accountInfo.avatarMedium);
        result.put("avatar_large", accountInfo.avatarLarge);
        return result;
    }

    /**
     * Loads wxEntryPath by name and invokes its setStartActClass(Class) with a null receiver, so
     * that method must be static. The method lookup runs even when callbackClazz is empty, so a
     * missing class or method is logged in either case, and only a non-empty name triggers the
     * call.
     */
    private void setBroadcastingCallbackActivity(String wxEntryPath, String callbackClazz) {
        L.d(TAG, "set WXEntryActivity : " + wxEntryPath + ", callbackClazz = " + callbackClazz);
        try {
            Class<?> clazz = Class.forName(wxEntryPath);
            Method method = clazz.getDeclaredMethod("setStartActClass", Class.class);
            if (!TextUtils.isEmpty(callbackClazz)) {
                method.invoke(null, Class.forName(callbackClazz));
            }
        } catch (Exception e) {
            L.e(TAG, "callHostMethod error, method = setBroadcastingCallbackActivity, error : " + e.getMessage());
        }
    }
}
