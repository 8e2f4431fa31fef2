package com.byted.broadcast.lite;

import com.bytedance.android.dy.sdk.api.DSTools;
import com.bytedance.android.dy.sdk.api.service.BroadcastJsonUtil;
import com.bytedance.android.dy.sdk.api.service.DSService;
import com.bytedance.android.dy.sdk.api.service.DSServiceFunction;
import com.bytedance.android.dy.sdk.api.service.DSServiceManager;
import com.bytedance.android.dy.sdk.api.service.DSServiceProvider;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastBridge;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastConfig;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastParams;
import com.bytedance.android.openlive.broadcast.stub.dsapi.BroadcastApiServiceManager;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Stand-in for the Douyin broadcast plugin (com.byted.broadcast.lite), which the Zeus runtime
 * loads into the host. The real one talks to Douyin's servers and shows Douyin's screens; this one
 * keeps its state here: the app id given to init, the signed-in account with its token, the open
 * broadcast dialog and the live room. It meets the host as the plugin does, through the SDK's
 * DSService registry: it registers the IBroadcastApi and IBroadcastAuth services, reaches the
 * host's callbacks and bridge as services, answers in JSON, and gives the SDK the converter from
 * JSON to its models (BroadcastJsonUtil).
 *
 * What a person does on Douyin's screens, the host program does through three calls: signIn (the
 * account that agrees on Douyin's authorization page; with none, login fails as cancelled), press
 * (a button of the broadcast dialog) and startLive (the dialog's start button). Nothing is signed
 * by Douyin: open id and token are made here.
 */
public class BroadcastLitePlugin {
    public static final String PACKAGE_NAME = "com.byted.broadcast.lite";
    /**
     * statusCode of an account call before sign-in.
     */
    public static final int CODE_UNAUTHORIZED = 4019002;
    public static final int CODE_CANCELLED = 2;

    /**
     * How long a token is valid, in milliseconds.
     */
    public static volatile long tokenLifetimeMs = 2 * 60 * 60 * 1000L;

    private static final Gson GSON = new Gson();
    private static boolean loaded;

    private static volatile String agreedNickname;
    private static volatile String agreedAvatar;
    private static volatile String appId;
    private static volatile String nickname;
    private static volatile String avatar;
    private static volatile String openId;
    private static volatile String accessToken;
    private static volatile long expireAt;
    private static volatile DSService bridge;
    private static volatile boolean dialogOpen;
    private static volatile Map<?, ?> hostConfig;
    private static volatile String liveRoomId;
    private static int roomCount;

    /**
     * The account that agrees on the authorization page at the next login; null to cancel it.
     */
    public static void signIn(String nickname, String avatarUrl) {
        agreedNickname = nickname;
        agreedAvatar = avatarUrl;
    }

    /**
     * Taps a button of the open broadcast dialog: "on_more_click", "on_close_click" or
     * "on_cancel_click". Cancel also closes the dialog.
     *
     * @return false when no dialog is open
     */
    public static boolean press(String click) {
        if (!dialogOpen) {
            return false;
        }
        emit(click, null);
        dialogOpen = !"on_cancel_click".equals(click);
        return true;
    }

    /**
     * Taps start in the open broadcast dialog: creates the room, or continues the live one.
     *
     * @return false when no dialog is open
     */
    public static synchronized boolean startLive() {
        if (!dialogOpen) {
            return false;
        }
        Map<String, Object> resp = new HashMap<>();
        if (accessToken == null) {
            resp.put("statusCode", CODE_UNAUTHORIZED);
            resp.put("prompts", "user unauthorized");
            emit("on_error", GSON.toJson(resp));
            return true;
        }
        resp.put("statusCode", 0);
        resp.put("prompts", "");
        resp.put("extraParams", GSON.toJson(hostConfig));
        if (liveRoomId != null) {
            resp.put("openRoomId", liveRoomId);
            resp.put("pushUrl", "rtmp://127.0.0.1:1935/live/" + liveRoomId);
            emit("on_continue_result", GSON.toJson(resp));
        } else {
            liveRoomId = appId + "-room-" + (++roomCount);
            resp.put("openRoomId", liveRoomId);
            resp.put("rtmpPushUrl", "rtmp://127.0.0.1:1935/live/" + liveRoomId);
            emit("on_create_result", GSON.toJson(resp));
        }
        return true;
    }

    /**
     * What the Zeus runtime does when it loads the plugin.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        BroadcastJsonUtil.setProvider(new BroadcastJsonUtil.Provider() {
            @Override
            public <T> T fromJson(Object obj, Class<T> type) {
                if (type.isInstance(obj)) {
                    return type.cast(obj);
                }
                return obj instanceof String || obj instanceof JSONObject ? GSON.fromJson(obj.toString(), type) : null;
            }
        });

        DSService api = new DSService("IBroadcastApi");
        function(api, "init", p -> init((DouyinBroadcastParams) p[0], (Map<?, ?>) p[1]));
        function(api, "startBroadcastWithDialog", p -> openDialog(p[0], (Map<?, ?>) p[2], p[5]));
        function(api, "turnOffBroadcast", p -> turnOff((String) p[0]));
        DSService auth = new DSService("IBroadcastAuth");
        function(auth, "login", p -> login(p[4]));
        function(auth, "getAccountInfo", p -> accountInfo());
        function(auth, "isAuthorized", p -> accessToken != null);
        function(auth, "getAccessToken", p -> token());
        function(auth, "refreshToken", p -> refresh(p[0]));
        function(auth, "quitLogin", p -> accessToken = openId = null);

        register("IBroadcastApi", api);
        register("IBroadcastAuth", auth);
        register("DouyinBroadcastCallback", null);
        register("DouyinBroadcastBridge", null);
        DSServiceManager.getProviderInfo("DouyinBroadcastBridge.Callback").register(PACKAGE_NAME,
                new DSServiceProvider(DouyinBroadcastBridge.Callback.class, PACKAGE_NAME, "DouyinBroadcastBridge.Callback") {
                    @Override
                    public DSService toService(Object obj) {
                        if (!(obj instanceof DouyinBroadcastBridge.Callback)) {
                            return null;
                        }
                        DSService service = new DSService(getServiceName());
                        function(service, "onResult", p -> {
                            ((DouyinBroadcastBridge.Callback) obj).onResult(p.length > 0 ? p[0] : null);
                            return null;
                        });
                        return service;
                    }

                    @Override
                    public Object fromService(DSService service) {
                        return service;
                    }
                });
    }

    private static Object init(DouyinBroadcastParams params, Map<?, ?> callbackMap) {
        DSService callback = hostService("DouyinBroadcastCallback", callbackMap.get(DouyinBroadcastConfig.PARAMS_INIT_CALLBACK));
        if (params.appId == null || params.appId.isEmpty()) {
            callback.onInvoke("onFailed", 1, "appId is empty");
        } else {
            appId = params.appId;
            callback.onInvoke("onSuccess");
        }
        return null;
    }

    /**
     * The dialog opens once the host's bridge agrees that it can attach to the activity.
     */
    private static Object openDialog(Object activity, Map<?, ?> config, Object hostBridge) {
        bridge = hostService("DouyinBroadcastBridge", hostBridge);
        hostConfig = config;
        dialogOpen = false;
        bridge.onInvoke("handle", "can_attach", activity,
                (DouyinBroadcastBridge.Callback) canAttach -> dialogOpen = Boolean.TRUE.equals(canAttach));
        return null;
    }

    private static synchronized String turnOff(String roomId) {
        Map<String, Object> resp = new HashMap<>();
        if (roomId != null && roomId.equals(liveRoomId)) {
            liveRoomId = null;
            dialogOpen = false;
            emit("on_closed", 0);
            resp.put("statusCode", 0);
            resp.put("prompts", "ok");
        } else {
            resp.put("statusCode", 1);
            resp.put("prompts", "room " + roomId + " is not live");
        }
        return GSON.toJson(resp);
    }

    private static Object login(Object hostCallback) {
        DSService callback = hostService("DouyinBroadcastCallback", hostCallback);
        if (agreedNickname == null) {
            callback.onInvoke("onFailed", CODE_CANCELLED, "authorization cancelled");
            return null;
        }
        nickname = agreedNickname;
        avatar = agreedAvatar;
        openId = "dy" + Integer.toHexString(nickname.hashCode());
        newToken();
        callback.onInvoke("onSuccess");
        return null;
    }

    private static Object refresh(Object hostCallback) {
        DSService callback = hostService("DouyinBroadcastCallback", hostCallback);
        if (accessToken == null) {
            callback.onInvoke("onFailed", CODE_UNAUTHORIZED, "user unauthorized");
        } else {
            newToken();
            callback.onInvoke("onSuccess");
        }
        return null;
    }

    private static void newToken() {
        accessToken = UUID.randomUUID().toString();
        expireAt = System.currentTimeMillis() + tokenLifetimeMs;
    }

    private static String token() {
        if (accessToken == null) {
            return null;
        }
        Map<String, Object> token = new HashMap<>();
        token.put("openId", openId);
        token.put("accessToken", accessToken);
        token.put("expireAt", expireAt);
        return GSON.toJson(token);
    }

    private static String accountInfo() {
        Map<String, Object> info = new HashMap<>();
        if (accessToken == null) {
            info.put("statusCode", CODE_UNAUTHORIZED);
            info.put("prompts", "user unauthorized");
        } else {
            info.put("statusCode", 0);
            info.put("prompts", "");
            info.put("nickName", nickname);
            info.put("avatarThumb", avatar);
            info.put("avatarMedium", avatar);
            info.put("avatarLarge", avatar);
        }
        return GSON.toJson(info);
    }

    /**
     * Bridge events reach the host on its main thread.
     */
    private static void emit(String function, Object data) {
        DSService target = bridge;
        if (target != null) {
            DSTools.getMainHandler().post(() -> target.onInvoke("handle", function, data));
        }
    }

    /**
     * A host object (callback or bridge) as the service the host's provider exports for it.
     */
    private static DSService hostService(String serviceName, Object hostObject) {
        return (DSService) DSServiceManager.getProviderInfo(serviceName).get(PACKAGE_NAME, hostObject);
    }

    /**
     * The plugin's side of a service: it hands the host its own service when asked, and takes the
     * host's services as they are.
     */
    private static void register(String serviceName, DSService own) {
        DSServiceManager.getProviderInfo(serviceName).register(PACKAGE_NAME,
                new DSServiceProvider(DSService.class, PACKAGE_NAME, serviceName) {
                    @Override
                    public DSService toService(Object obj) {
                        return obj == null ? own : null;
                    }

                    @Override
                    public Object fromService(DSService service) {
                        return service;
                    }
                });
    }

    private static void function(DSService service, String name, Function<Object[], Object> body) {
        BroadcastApiServiceManager.register(service, name, new DSServiceFunction() {
            @Override
            public Object onInvoke(Object... params) {
                return body.apply(params);
            }
        });
    }
}
