/*
 * A static entry point that sets up the popup and config managers once, loads the local popup
 * config, can start one remote config update, and answers whether a scene key or scene type has a
 * popup to show. init must run first. Before that, every other call logs and returns false or
 * reports ERROR through its callback, except setLoginState, which returns silently. Show requests
 * are checked on the calling thread, then handed to the popup manager on a new thread. Login and
 * app credentials are kept in the shared MSDKPopupLoginState singleton.
 */
package com.syrotro.gcloud.msdk.popup;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.syrotro.gcloud.msdk.popup.base.MSDKPopupLoginState;
import com.syrotro.gcloud.msdk.popup.config.MSDKPopupConfig;
import com.syrotro.gcloud.msdk.popup.config.MSDKPopupConfigManager;
import com.syrotro.gcloud.msdk.popup.config.MSDKPopupConfigSet;
import com.syrotro.gcloud.msdk.popup.network.MSDKPopupUriConstants;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;

import java.util.ArrayList;

/**
 * 弹窗公告管理类
 */
public class MSDKPopup {

    /**
     * Null until init assigns it, and never reassigned afterwards.
     */
    private static MSDKPopupManager popupManager;
    private static MSDKPopupConfigManager configManager;
    /**
     * Volatile so the unsynchronized first check in init and the guards in other methods see the
     * write made inside the lock.
     */
    private static volatile boolean isInited = false;
    /**
     * Becomes true only after startUpdateConfigSet returns, so the remote request is started at
     * most once per process.
     */
    private static volatile boolean isRequestedRemoteConfig = false;
    /**
     * Separate locks let init and requestRemoteConfig run without waiting on each other.
     */
    private static Object initLock = new Object();
    private static Object requestLock = new Object();

    /**
     * 初始化方法，加载本地弹窗配置
     *
     * @param act 当前活跃的activity
     */
    public static void init(final Context act) {
        // Double-checked locking: the outer check skips the lock once set up, and the inner check
        // stops two racing threads from both building managers.
        if (!isInited) {
            synchronized (initLock) {
                if (!isInited) {
                    popupManager = new MSDKPopupManager(act);
                    configManager = new MSDKPopupConfigManager(act);
                    // The local config is loaded synchronously, so a config set may already be
                    // usable before any remote request.
                    configManager.loadPopupConfig();
                    MSDKPopupLoginState.getInstance().init(act);
                    // Set last, so a thread that sees true also sees both managers assigned.
                    isInited = true;
                }
            }
        }
    }

    /**
     * 用于请求弹窗信息，只会执行一次
     *
     * @param popUrl 拉取地址
     * @param gameID 应用ID
     * @param sdkKey 密匙
     */
    public static void requestRemoteConfig(String popUrl, String gameID, String sdkKey) {
        if (!isInited) {
            MSDKPopupLog.e("MSDKPopup.init has not been executed!");
            return;
        }
        if (configManager == null) {
            MSDKPopupLog.e("configManager is null!");
            return;
        }
        // Fast path without the lock; the same check is repeated inside the lock for callers that
        // race past this one.
        if (isRequestedRemoteConfig) {
            MSDKPopupLog.d("requestRemoteConfig has been executed!");
            return;
        }

        synchronized (requestLock) {
            if (isRequestedRemoteConfig) {
                return;
            }
            // A null or empty URL keeps the current HOST value.
            if (!TextUtils.isEmpty(popUrl)) {
                MSDKPopupUriConstants.HOST = popUrl;
            }
            MSDKPopupLoginState state = MSDKPopupLoginState.getInstance();
            // gameID and sdkKey are stored in the shared state before the update is started.
            state.gameID = gameID;
            state.sdkKey = sdkKey;
            configManager.startUpdateConfigSet();
            // If startUpdateConfigSet throws, the flag stays false and a later call can try again.
            isRequestedRemoteConfig = true;
        }
    }

    /**
     * 用于查询某一场景类型是否有可用的弹窗
     *
     * @param act       当前活跃的activity
     * @param sceneType 场景类型，参考MSDKPopupConfig.SceneType
     */
    public static boolean havePopupWindow(final Context act, final int sceneType) {
        if (!isInited) {
            MSDKPopupLog.e("MSDKPopup.init has not been executed!");
            return false;
        }
        MSDKPopupConfigSet configSet = configManager.getPopupConfigSet();
        if (configSet == null || !configSet.isInited()) {
            MSDKPopupLog.e("configSet is null or not initialized");
            return false;
        }
        // An int that maps to ERROR is rejected before any lookup.
        MSDKPopupConfig.SceneType st = MSDKPopupConfig.SceneType.valueOf(sceneType);
        if (st == MSDKPopupConfig.SceneType.ERROR) {
            MSDKPopupLog.e("sceneType is invalid");
            return false;
        }
        ArrayList<MSDKPopupConfig> sceneConfigs = configSet.getPopupsBySceneType(st);
        if (sceneConfigs == null || sceneConfigs.size() <= 0) {
            MSDKPopupLog.d("sceneConfigs size is 0");
            return false;
        }

        // Stops at the first config shouldPopup accepts; for example, with three configs where
        // only the second passes, it returns true after checking two.
        for (MSDKPopupConfig sceneConfig : sceneConfigs) {
            if (popupManager.shouldPopup(sceneConfig, false)) {
                return true;
            }
        }
        MSDKPopupLog.d("there are no valid dialogs");
        return false;
    }

    /**
     * 根据场景标识查询是否有可用的弹窗
     *
     * @param act 当前活跃的activity
     * @param key 场景标识
     * @return 是否有可用的弹窗
     */
    public static boolean havePopupWindow(final Context act, final String key) {
        if (!isInited) {
            MSDKPopupLog.e("MSDKPopup.init has not been executed!");
            return false;
        }
        if (TextUtils.isEmpty(key)) {
            MSDKPopupLog.e("MSDKPopup.havePopupWindow failed: scene is empty");
            return false;
        }
        MSDKPopupConfigSet configSet = configManager.getPopupConfigSet();
        if (configSet == null || !configSet.isInited()) {
            MSDKPopupLog.e("configSet is null or not initialized");
            return false;
        }
        // The lookup result goes straight to shouldPopup, which alone decides the answer.
        MSDKPopupConfig sceneConfig = configSet.getPopupByScene(key);
        return popupManager.shouldPopup(sceneConfig, false);
    }

    /**
     * 用于显示某一个场景的弹窗
     *
     * @param activity 当前活跃的activity
     * @param key      场景标识
     * @param callback 弹窗执行后的回调
     */
    public static void showDialog(final Activity activity, final String key,
                                  final IMSDKPopupWindowCallback callback) {
        // Each early return in this method reports ERROR to the callback when one is given, so a
        // caller with a callback always gets a result.
        if (!isInited) {
            MSDKPopupLog.e("MSDKPopup.init has not been executed!");
            if (callback != null) {
                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "MSDKPopup.init has not been executed!");
            }
            return;
        }
        if (activity == null) {
            MSDKPopupLog.e("MSDKPopup.show failed: activity is null");
            if (callback != null) {
                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "MSDKPopup.show failed: activity is null");
            }
            return;
        }
        if (TextUtils.isEmpty(key)) {
            MSDKPopupLog.e("MSDKPopup.show failed: scene is empty");
            if (callback != null) {
                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "MSDKPopup.show failed: scene is empty");
            }
            return;
        }
        MSDKPopupConfigSet configSet = configManager.getPopupConfigSet();
        if (configSet == null || !configSet.isInited()) {
            MSDKPopupLog.e("configSet is null or not initialized");
            if (callback != null) {
                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "There are no valid popups to show!");
            }
            return;
        }
        // Final so the background thread below can capture it.
        final MSDKPopupConfig sceneConfig = configSet.getPopupByScene(key);
        if (sceneConfig == null) {
            MSDKPopupLog.e("config is null");
            if (callback != null) {
                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "There are no popups to show!");
            }
            return;
        }
        // The popup is shown on a new thread, so showDialog returns at once and the outcome
        // arrives only through the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                popupManager.show(activity, sceneConfig, callback, true);
            }
        }).start();
    }

    /**
     * 用于显示某一场景类型有效的弹窗
     *
     * @param activity  当前活跃的activity
     * @param sceneType 场景类型，参考MSDKPopupConfig.SceneType
     * @param callback  弹窗执行后的回调
     */
    public static void showDialogs(final Activity activity, final int sceneType,
                                   final IMSDKPopupWindowCallback callback) {
        // Same guards as showDialog, except there is no key check and the sceneType must map to a
        // valid SceneType.
        if (!isInited) {
            if (callback != null) {
                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "MSDKPopup.init has not been executed!");
            }
            return;
        }
        if (activity == null) {
            MSDKPopupLog.e("MSDKPopup.show failed: activity is null");
            if (callback != null) {
                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "MSDKPopup.show failed: activity is null");
            }
            return;
        }
        MSDKPopupConfig.SceneType st = MSDKPopupConfig.SceneType.valueOf(sceneType);
        if (st == MSDKPopupConfig.SceneType.ERROR) {
            MSDKPopupLog.e("MSDKPopup.show failed: sceneType is invalid");
            if (callback != null) {
                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "MSDKPopup.show failed: sceneType is invalid");
            }
            return;
        }
        MSDKPopupConfigSet configSet = configManager.getPopupConfigSet();
        if (configSet == null || !configSet.isInited()) {
            MSDKPopupLog.e("configSet is null or not initialized");
            if (callback != null) {
                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "There are no valid popups to show!");
            }
            return;
        }
        // The whole list for the scene type is passed to the popup manager, which handles the
        // order and the filtering.
        final ArrayList<MSDKPopupConfig> sceneConfigs = configSet.getPopupsBySceneType(st);
        if (sceneConfigs == null || sceneConfigs.size() <= 0) {
            MSDKPopupLog.d("there are no valid dialogs");
            if (callback != null) {
                callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "There are no popups to show!");
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same hand-off as showDialog but with false as the last argument.
                popupManager.show(activity, sceneConfigs, callback, false);
            }
        }).start();
    }

    /**
     * 用于设置SDK相应的登录信息
     *
     * @param channelID 渠道id
     * @param gOpenID   账号id
     * @param token     token
     * @param jwtToken  jwt_token
     */
    public static void setLoginState(int channelID, String gOpenID, String token, String jwtToken) {
        // Calls made before init are dropped without a log or callback, so login data set then is
        // lost.
        if (!isInited) {
            return;
        }
        if (popupManager == null) {
            return;
        }

        // Overwrites all four login fields of the shared state at once; a null argument replaces
        // any earlier value.
        MSDKPopupLoginState state = MSDKPopupLoginState.getInstance();
        state.channelID = channelID;
        state.gOpenID = gOpenID;
        state.token = token;
        state.jwtToken = jwtToken;
    }
}
