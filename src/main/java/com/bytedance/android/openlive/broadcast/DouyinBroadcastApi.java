/*
 * Static facade the host app calls to initialize the broadcast service, log in, open the broadcast
 * page and control a live room. The init-state queries and init() go to DouyinBroadcastInit, while
 * login, token refresh and account fetch go to DouyinBroadcastAuth. The other calls look up
 * IBroadcastApi or IBroadcastAuth from BroadcastApiServiceManager on each call. When that lookup
 * returns null they do nothing, or return null or false. The usual order is init(), then login,
 * then starting the broadcast; showBroadcastInitLoading can cover the wait before the service is
 * ready.
 */
package com.bytedance.android.openlive.broadcast;

import android.app.Activity;

import com.bytedance.android.openlive.broadcast.api.DouyinBroadcastAuth;
import com.bytedance.android.openlive.broadcast.api.DouyinBroadcastInit;
import com.bytedance.android.openlive.broadcast.api.IBroadcastApi;
import com.bytedance.android.openlive.broadcast.api.IBroadcastAuth;
import com.bytedance.android.openlive.broadcast.api.model.AccountInfoResp;
import com.bytedance.android.openlive.broadcast.api.model.CamType;
import com.bytedance.android.openlive.broadcast.api.model.EndLiveResp;
import com.bytedance.android.openlive.broadcast.api.model.LiveAngle;
import com.bytedance.android.openlive.broadcast.api.model.RoomStatusResp;
import com.bytedance.android.openlive.broadcast.api.model.SendStatusResp;
import com.bytedance.android.openlive.broadcast.api.model.Token;
import com.bytedance.android.openlive.broadcast.stub.dsapi.BroadcastApiServiceManager;

import java.util.Map;

public class DouyinBroadcastApi {

    public static final String BROADCAST_PLUGIN_PACKAGE_NAME = "com.byted.broadcast.lite";

    /**
     * 开播底层服务是否初始化中
     */
    public static boolean isBroadcastLoading() {
        // Pure delegation; this holds no state of its own.
        return DouyinBroadcastInit.isLoading();
    }

    /**
     * 开播底层服务是否准备就绪
     */
    public static boolean isBroadcastReady() {
        return DouyinBroadcastInit.isReady();
    }

    /**
     * 初始化开播底层服务。
     * @param param 配置项
     */
    public static void init(DouyinBroadcastConfig param) {
        DouyinBroadcastInit.init(param);
    }

    /**
     * 如果底层服务未准备就绪，弹出“初始化开播服务”的对话框。
     */
    public static void showBroadcastInitLoading(Activity activity) {
        // Returns at once without a dialog if the service is already ready.
        BroadcastLoadingDialog.show(activity);
    }

    /**
     * 拉起登录页面直播广播鉴权页面
     * @param callback 登录回调
     */
    public static void login(Activity activity, DouyinBroadcastCallback<AccountInfoResp> callback) {
        // This shortest overload requests no extra scope, passing false for data, default-agree
        // and game-link.
        DouyinBroadcastAuth.login(activity, false, false, false, callback);
    }

    /**
     * 拉起登录页面直播广播鉴权页, 可以请求数据权限
     * @param requestDataScope 是否请求数据权限
     * @param defaultAgree     是否默认同意下一页内容
     * @param callback         登录回调
     */
    public static void login(Activity activity, boolean requestDataScope, boolean defaultAgree, DouyinBroadcastCallback<AccountInfoResp> callback) {
        // Same as the full overload with the game-link scope fixed to false.
        DouyinBroadcastAuth.login(activity, requestDataScope, defaultAgree, false, callback);
    }

    /**
     * 拉起登录页面直播广播鉴权页, 可以请求数据权限
     * @param requestDataScope 是否请求数据权限
     * @param defaultAgree     是否默认同意下一页内容
     * @param requestGameLinkScope  是否请求游戏同玩权限
     * @param callback         登录回调
     */
    public static void login(Activity activity, boolean requestDataScope, boolean defaultAgree, boolean requestGameLinkScope, DouyinBroadcastCallback<AccountInfoResp> callback) {
        DouyinBroadcastAuth.login(activity, requestDataScope, defaultAgree, requestGameLinkScope, callback);
    }

    /**
     * 获取用户信息，底层服务不可用时返回null。
     */
    public static AccountInfoResp getAccountInfo() {
        // The service is looked up on every call, so the result follows whether it is available
        // right now.
        IBroadcastAuth auth = BroadcastApiServiceManager.getBroadcastAuth();
        if (auth != null) {
            return auth.getAccountInfo();
        }
        // Null here cannot be told apart from auth itself returning no account.
        return null;
    }

    /**
     * 获取最新的用户信息
     */
    public static void fetchAccountInfo(DouyinBroadcastCallback<AccountInfoResp> callback) {
        DouyinBroadcastAuth.fetchAccountInfo(callback);
    }

    /**
     * 直接拉起开播页（直播首页入口）
     * @param liveAngle 直播间角度
     * @param camType 摄像头方向
     */
    public static void startBroadcastWithDialog(Activity activity, LiveAngle liveAngle,
                                                CamType camType, DouyinBroadcastBridge bridge) {
        IBroadcastApi api = BroadcastApiServiceManager.getBroadcastApi();
        if (api != null) {
            // The home entry fixes isGame to false and sends no host config.
            api.startBroadcastWithDialog(activity, false, null, liveAngle, camType, bridge);
        }
    }

    /**
     * 直接拉起开播页（直播首页入口）
     * @param liveAngle 直播间角度
     * @param camType 摄像头方向
     */
    public static void startBroadcastWithDialog(Activity activity, Map<String, String> hostConfigInfo, LiveAngle liveAngle,
                                                CamType camType, DouyinBroadcastBridge bridge) {
        IBroadcastApi api = BroadcastApiServiceManager.getBroadcastApi();
        if (api != null) {
            // Same as above but forwards the caller's host config map.
            api.startBroadcastWithDialog(activity, false, hostConfigInfo, liveAngle, camType, bridge);
        }
    }

    /**
     * 直接拉起直播页
     */
    public static void startBroadcastWithDialog(Activity activity, boolean isGame, Map<String, String> hostConfigInfo, LiveAngle liveAngle,
                                                CamType camType, DouyinBroadcastBridge bridge) {
        IBroadcastApi api = BroadcastApiServiceManager.getBroadcastApi();
        if (api != null) {
            // The most general overload; the other startBroadcastWithDialog and
            // startGameBroadcastWithDialog methods forward here with fixed values.
            api.startBroadcastWithDialog(activity, isGame, hostConfigInfo, liveAngle, camType, bridge);
        }
    }

    /**
     * 直接拉起开播页（游戏入口）
     */
    public static void startGameBroadcastWithDialog(Activity activity, DouyinBroadcastBridge bridge) {
        IBroadcastApi api = BroadcastApiServiceManager.getBroadcastApi();
        if (api != null) {
            // The game entry sets isGame true and leaves angle and camera null, since the game
            // page does not take them.
            api.startBroadcastWithDialog(activity, true, null, null, null, bridge);
        }
    }

    /**
     * 直接拉起开播页（游戏入口）
     */
    public static void startGameBroadcastWithDialog(Activity activity, Map<String, String> hostConfigInfo, DouyinBroadcastBridge bridge) {
        IBroadcastApi api = BroadcastApiServiceManager.getBroadcastApi();
        if (api != null) {
            api.startBroadcastWithDialog(activity, true, hostConfigInfo, null, null, bridge);
        }
    }

    /**
     * 开播页改变, 背景色的展示或隐藏
     * @param show true为显示，false为隐藏
     */
    public static void showBroadcastViewBg(Boolean show) {
        IBroadcastApi api = BroadcastApiServiceManager.getBroadcastApi();
        if (api != null) {
            // The boxed Boolean is passed through unchanged, including null.
            api.showBroadcastViewBg(show);
        }
    }

    /**
     * 关闭直播间
     * @param liveId 直播ID
     */
    public static EndLiveResp turnOffBroadcast(String liveId) {
        IBroadcastApi api = BroadcastApiServiceManager.getBroadcastApi();
        if (api != null) {
            return api.turnOffBroadcast(liveId);
        }
        // Null means the service was unavailable, or that the API itself returned null.
        return null;
    }

    /**
     * 暂停开播
     * @param liveId 直播ID
     */
    public static SendStatusResp pauseBroadcast(String liveId) {
        IBroadcastApi api = BroadcastApiServiceManager.getBroadcastApi();
        if (api != null) {
            return api.pauseBroadcast(liveId);
        }
        // Same null rule as turnOffBroadcast.
        return null;
    }

    /**
     * 恢复开播
     * @param liveId 直播ID
     */
    public static SendStatusResp resumeBroadcast(String liveId) {
        IBroadcastApi api = BroadcastApiServiceManager.getBroadcastApi();
        if (api != null) {
            return api.resumeBroadcast(liveId);
        }
        return null;
    }

    /**
     * 获取直播间状态
     * @param liveId 直播ID
     */
    public static RoomStatusResp getRoomStatus(String liveId) {
        IBroadcastApi api = BroadcastApiServiceManager.getBroadcastApi();
        if (api != null) {
            return api.getRoomStatus(liveId);
        }
        return null;
    }

    /**
     * 退出登录
     */
    public static void quitLogin() {
        IBroadcastAuth auth = BroadcastApiServiceManager.getBroadcastAuth();
        if (auth != null) {
            // Silently does nothing when the auth service is unavailable.
            auth.quitLogin();
        }
    }

    /**
     * 是否已经获取到用户授权信息
     */
    public static boolean isAuthorized() {
        IBroadcastAuth auth = BroadcastApiServiceManager.getBroadcastAuth();
        if (auth != null) {
            return auth.isAuthorized();
        }
        // An unavailable service reads as not authorized.
        return false;
    }

    /**
     * 获取token信息
     */
    public static Token getAccessToken() {
        IBroadcastAuth auth = BroadcastApiServiceManager.getBroadcastAuth();
        if (auth != null) {
            return auth.getAccessToken();
        }
        // Callers must handle null both for "no service" and for "no token".
        return null;
    }

    /**
     * 重新刷新Token
     */
    public static void refreshToken(DouyinBroadcastCallback<Token> callback) {
        // Unlike getAccessToken, this goes through DouyinBroadcastAuth and reports back through
        // the callback.
        DouyinBroadcastAuth.refreshToken(callback);
    }

}
