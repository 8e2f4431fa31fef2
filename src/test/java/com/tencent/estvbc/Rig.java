package com.tencent.estvbc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;

import com.bytedance.android.openlive.broadcast.api.DouyinBroadcastInit;
import com.tencent.estv.broadcasting.gamenotify.GameNotifyUtil;
import com.tencent.estvbc.manager.InitState;
import com.tencent.estvbc.utils.ForegroundCheck;
import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowVMRuntime;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import estvbc.EstvBackend;

/**
 * What the tests of this SDK share: a back end with app "s" signed by key "k" and one broadcast
 * tab, the tracker pointed at it, a 64-bit arm64-v8a machine, and the waits.
 */
public final class Rig {
    public static final String PARAMS = "{\"openId\":\"o\",\"gameUid\":\"u\",\"sdkAppId\":\"s\",\"secretKey\":\"k\","
            + "\"adultType\":\"2\",\"gameCallObjName\":\"Obj\",\"model\":\"M\",\"isDebug\":\"0\",\"clientType\":7}";

    private Rig() {
    }

    public static EstvBackend backend() throws Exception {
        EstvBackend backend = new EstvBackend();
        backend.addApp("s", "k");
        backend.tabs.put(new org.json.JSONObject().put("product_id", "p1").put("product_type", 2).put("h5_switch", 0));
        com.tencent.box.trackLite.http.request.BaseRequest.HTTP_HOST = backend.url();
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        ShadowVMRuntime.setIs64Bit(true);
        InitState.curState = InitState.UNINITIALIZED;
        UnityPlayer.messages.clear();
        return backend;
    }

    /**
     * Runs init as the game does (Unity unless engine says otherwise) and returns the init message
     * the game got.
     */
    public static String init(Activity activity, String params, int engine) {
        int before = UnityPlayer.messages.size();
        BcSDKFacade.init(activity, params, engine);
        await(() -> InitState.curState != InitState.INITIALIZING);
        return engine == 1 && UnityPlayer.messages.size() > before ? UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2] : null;
    }

    /**
     * Init, then the panel opened from activity, with the Douyin SDK not yet loaded and no plugin
     * call recorded.
     */
    public static void openPanel(Activity activity) {
        init(activity, PARAMS, 1);
        ReflectionHelpers.setStaticField(DouyinBroadcastInit.class, "isReady", false);
        ForegroundCheck.getInstance().count = 1;
        BcSDKFacade.showPanel(activity, "{\"entry_type\":2}");
        GameNotifyUtil.calls.clear();
    }

    /**
     * The calls of the plugin's GameNotifyUtil to method, once there are count of them.
     */
    public static List<String> pluginCalls(String method, int count) {
        List<String> params = new ArrayList<>();
        await(() -> {
            params.clear();
            synchronized (GameNotifyUtil.calls) {
                for (String[] call : GameNotifyUtil.calls) {
                    if (call[0].equals(method)) {
                        params.add(call[1]);
                    }
                }
            }
            return params.size() >= count;
        });
        return params;
    }

    /**
     * Runs the main looper until done holds (at most 20 s).
     */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
