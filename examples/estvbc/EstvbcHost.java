package estvbc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.tencent.box.trackLite.ContentProvider;
import com.tencent.box.trackLite.Track;
import com.tencent.estvbc.BcSDKFacade;
import com.tencent.estvbc.manager.InitState;
import com.tencent.estvbc.manager.gamecaller.AndroidCaller;
import com.tencent.estvbc.report.BoxParamProvider;
import com.tencent.estvbc.shadow.common.PluginDataHolder;
import com.tencent.estvbc.utils.FilePath;
import com.tencent.estvbc.utils.MSDKUtil;
import com.tencent.estvbc.utils.SPUtils;
import com.tencent.tga.md5.TGASHA256EncryptUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVMRuntime;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the game engine's part for the live broadcast SDK, against the stand-in back end: the
 * request token, a tracker report and a connectivity change, then BcSDKFacade.init as the engine
 * calls it (-Dengine=1 Unity, 2 UE4, 4 Cocos2d-x, 5 Cocos Creator) with the user of -DopenId,
 * -DgameUid, -DsdkAppId, -DsecretKey and -DadultType, and prints every message the game gets,
 * available() before and after updateStartParams, and the in-game debug message. -DmsdkParam sets
 * the MSDK parameter, -DdebugCfg serves a local debug config (e.g. {"Debug":true,"environment":1}).
 */
@RunWith(RobolectricTestRunner.class)
public class EstvbcHost {
    private static final String TOKEN_PATH = "/v1/core/auth";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(EstvbcHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String prop(String name, String def) {
        return System.getProperty(name, def);
    }

    private static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        String sdkAppId = prop("sdkAppId", "app1");
        String secretKey = prop("secretKey", "key1");
        int engine = Integer.parseInt(prop("engine", "1"));
        EstvBackend backend = new EstvBackend();
        backend.addApp(sdkAppId, secretKey);
        backend.tabs.put(new JSONObject().put("product_id", "broadcast").put("product_type", 2).put("h5_switch", 0));
        com.tencent.box.trackLite.http.request.BaseRequest.HTTP_HOST = backend.url();
        System.out.println("back end stand-in: " + backend.url());

        String query = "?sdk_appid=" + sdkAppId;
        System.out.println("token of " + TOKEN_PATH + query + " {} = "
                + TGASHA256EncryptUtil.getToken(TOKEN_PATH, query, "{}", secretKey));

        // The machine the SDK accepts: arm64-v8a, 64-bit.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        ShadowVMRuntime.setIs64Bit(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        tracker(backend, activity);

        BcSDKFacade.initUnityDemoSetting(activity, "");
        if (System.getProperty("msdkParam") != null) {
            MSDKUtil.setMsdkParam(prop("msdkParam", ""));
        }
        if (System.getProperty("debugCfg") != null) {
            byte[] cfg = prop("debugCfg", "").getBytes(StandardCharsets.UTF_8);
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(
                    Uri.parse("content://" + activity.getPackageName() + ".fileprovider/cfg/estvbc-cfg.txt"),
                    () -> new ByteArrayInputStream(cfg));
        }
        AndroidCaller.getInstance().setCallBack(message -> System.out.println("Android listener got: " + message));

        String params = new JSONObject().put("openId", prop("openId", "player1")).put("gameUid", prop("gameUid", "role1"))
                .put("sdkAppId", sdkAppId).put("secretKey", secretKey).put("adultType", prop("adultType", "2"))
                .put("gameCallObjName", "BroadcastReceiverObject").put("model", Build.MODEL).put("isDebug", "0")
                .put("clientType", 1).toString();
        System.out.println("available() before init: " + BcSDKFacade.available());
        BcSDKFacade.init(activity, params, engine);
        await("init", () -> InitState.curState != InitState.INITIALIZING);
        printGameMessages();
        for (EstvBackend.Request request : backend.received) {
            if (!request.path.equals("/kv")) {
                System.out.println("back end received: " + request);
            }
        }

        System.out.println("available() after init: " + BcSDKFacade.available());
        BcSDKFacade.updateStartParams("{\"adultType\":\"1\"}");
        System.out.println("available() after updateStartParams {\"adultType\":\"1\"}: " + BcSDKFacade.available());
        BcSDKFacade.updateStartParams("{\"adultType\":\"" + prop("adultType", "2") + "\"}");

        if (PluginDataHolder.getInstance().gameCaller != null) {
            PluginDataHolder.getInstance().gameCaller.call("{\"type\":\"99\",\"data\":\"{\\\"Debug\\\":true,\\\"environment\\\":1}\"}");
            File debugFile = new File(FilePath.DIR_ROOT, SPUtils.DEBUG_CONFIG_IN_GAME);
            if (debugFile.exists()) {
                System.out.println("type 99 from the plugin, kept for the next init in " + debugFile.getName() + ": "
                        + new String(Files.readAllBytes(debugFile.toPath()), StandardCharsets.UTF_8));
                Files.delete(debugFile.toPath());
            } else {
                System.out.println("type 99 from the plugin, passed on by this engine's caller:");
                printGameMessages();
            }
        }
        backend.stop();
    }

    /**
     * A tracker report as the SDK makes them, then the same after a connectivity change.
     */
    private static void tracker(EstvBackend backend, Activity activity) {
        Track.getInstance().setContentProvider(new ContentProvider.Builder(new BoxParamProvider())
                .setAttaId("YOUR_ATTA_ID").setToken("YOUR_ATTA_TOKEN").setBusiness("boxkaibo").build()).init(activity);
        String event = prop("event", "example_event");
        Track.getInstance().event(event, Track.getInstance().buildAdditionParamsMap("0", "example"));
        await("the tracker report", () -> backend.requests("/kv").size() == 1);
        EstvBackend.Request report = backend.requests("/kv").get(0);
        System.out.println("tracker report: event_code=" + report.query.get("event_code") + " v1=" + report.query.get("v1")
                + " v2=" + report.query.get("v2") + " log_id=" + report.query.get("log_id") + " f_network=" + report.query.get("f_network"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Track.getInstance().event(event, null);
        await("the second tracker report", () -> backend.requests("/kv").size() == 2);
        System.out.println("after joining wifi: f_network=" + backend.requests("/kv").get(1).query.get("f_network"));
    }

    private static void printGameMessages() {
        for (String[] message : UnityPlayer.messages) {
            System.out.println("Unity " + message[0] + "." + message[1] + " got: " + message[2]);
        }
        for (List<String> received : List.of(ShadowUE4GameCaller.received, ShadowCocosGameCaller.received, ShadowCocosCreatorGameCaller.received)) {
            for (String message : received) {
                System.out.println("engine callHost got clientType:message " + message);
            }
            received.clear();
        }
        UnityPlayer.messages.clear();
    }
}
