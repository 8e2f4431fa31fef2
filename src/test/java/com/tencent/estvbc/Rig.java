package com.tencent.estvbc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;

import com.tencent.estvbc.manager.InitState;
import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowVMRuntime;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import estvbc.EstvBackend;

/**
 * What the tests of this SDK share: a back end with app "s" signed by key "k" and one broadcast
 * tab, the tracker pointed at it, a 64-bit arm64-v8a machine, and the waits.
 */
final class Rig {
    static final String PARAMS = "{\"openId\":\"o\",\"gameUid\":\"u\",\"sdkAppId\":\"s\",\"secretKey\":\"k\","
            + "\"adultType\":\"2\",\"gameCallObjName\":\"Obj\",\"model\":\"M\",\"isDebug\":\"0\",\"clientType\":7}";

    private Rig() {
    }

    static EstvBackend backend() throws Exception {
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
    static String init(Activity activity, String params, int engine) {
        int before = UnityPlayer.messages.size();
        BcSDKFacade.init(activity, params, engine);
        await(() -> InitState.curState != InitState.INITIALIZING);
        return engine == 1 && UnityPlayer.messages.size() > before ? UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2] : null;
    }

    /**
     * Runs the main looper until done holds (at most 20 s).
     */
    static void await(BooleanSupplier done) {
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
