/*
 * Runs the broadcast SDK's init and a full broadcast session in a Robolectric activity against an
 * EstvBackend. run() registers the app with the back end, prints a request token and sends two
 * tracker reports. It then calls BcSDKFacade.init for the engine that -Dengine picks and waits
 * until InitState leaves INITIALIZING. Messages for the game collect in UnityPlayer.messages or in
 * an engine caller's received list, which printGameMessages prints and empties. When the SDK is
 * available afterwards, broadcast() acts as the plugin and its user through the host caller, the
 * plugin shadows and the dialog views, and prints each answer.
 */
package estvbc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.byted.broadcast.lite.BroadcastLitePlugin;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastApi;
import com.tencent.estv.broadcasting.gamenotify.GameNotifyUtil;
import com.tencent.estvbc.R;
import com.tencent.estvbc.manager.BroadcastingState;
import com.tencent.estvbc.shadow.common.IHostCaller;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import java.io.FileOutputStream;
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
 * Then, as the broadcast plugin and its user: the panel, the Douyin account (-Dnickname signs in,
 * with -Davatar), each plugin host call, a broadcast with its "more" dialog (-Dtext), background
 * and foreground, and its end; the dialogs are drawn into target/estvbc-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EstvbcHost {
    /**
     * Used only for the printed token; the path and the app query are the same ones a request from
     * this app would carry.
     */
    private static final String TOKEN_PATH = "/v1/core/auth";
    /** The receiver of the engine that -Dengine gives: Unity's messages, or the engine's callHost. */
    private static List<?> engineReceived;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(EstvbcHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String prop(String name, String def) {
        return System.getProperty(name, def);
    }

    /**
     * Throws AssertionError after 20 s. Between checks it idles the main looper and sleeps 10 ms,
     * because Robolectric runs posted main-thread work only when the looper is idled. A final idle
     * runs once the condition holds.
     */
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
        // Engine 1 picks the Unity messages; 2 picks UE4, 4 picks Cocos, and any other value picks
        // Cocos Creator. For example, -Dengine=3 and -Dengine=5 both pick the Cocos Creator list.
        engineReceived = engine == 1 ? UnityPlayer.messages : engine == 2 ? ShadowUE4GameCaller.received
                : engine == 4 ? ShadowCocosGameCaller.received : ShadowCocosCreatorGameCaller.received;
        EstvBackend backend = new EstvBackend();
        // Registers this app id and key with the back end and adds one tab whose product_id is
        // "broadcast".
        backend.addApp(sdkAppId, secretKey);
        backend.tabs.put(new JSONObject().put("product_id", "broadcast").put("product_type", 2).put("h5_switch", 0));
        // The tracker's requests go to this back end through the static HTTP_HOST.
        com.tencent.box.trackLite.http.request.BaseRequest.HTTP_HOST = backend.url();
        System.out.println("back end stand-in: " + backend.url());

        String query = "?sdk_appid=" + sdkAppId;
        // The token is computed over TOKEN_PATH, the query, the body {} and the secret key.
        System.out.println("token of " + TOKEN_PATH + query + " {} = "
                + TGASHA256EncryptUtil.getToken(TOKEN_PATH, query, "{}", secretKey));

        // The machine the SDK accepts: arm64-v8a, 64-bit.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        ShadowVMRuntime.setIs64Bit(true);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // Set before the tracker and init run, so the Unity side has this activity.
        UnityPlayer.currentActivity = activity;

        tracker(backend, activity);

        BcSDKFacade.initUnityDemoSetting(activity, "");
        // Runs only when -DmsdkParam is given; an empty value is passed as it stands.
        if (System.getProperty("msdkParam") != null) {
            MSDKUtil.setMsdkParam(prop("msdkParam", ""));
        }
        if (System.getProperty("debugCfg") != null) {
            byte[] cfg = prop("debugCfg", "").getBytes(StandardCharsets.UTF_8);
            // Serves the debug config at a content URI under the app's fileprovider, built from
            // the package name. The bytes are read once, and each open returns a new stream over
            // them.
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(
                    Uri.parse("content://" + activity.getPackageName() + ".fileprovider/cfg/estvbc-cfg.txt"),
                    () -> new ByteArrayInputStream(cfg));
        }
        AndroidCaller.getInstance().setCallBack(message -> System.out.println("Android listener got: " + message));

        // The start params come from properties for openId, gameUid and adultType; isDebug is "0"
        // and clientType is 1.
        String params = new JSONObject().put("openId", prop("openId", "player1")).put("gameUid", prop("gameUid", "role1"))
                .put("sdkAppId", sdkAppId).put("secretKey", secretKey).put("adultType", prop("adultType", "2"))
                .put("gameCallObjName", "BroadcastReceiverObject").put("model", Build.MODEL).put("isDebug", "0")
                .put("clientType", 1).toString();
        System.out.println("available() before init: " + BcSDKFacade.available());
        BcSDKFacade.init(activity, params, engine);
        // The wait ends on any state other than INITIALIZING, whether init succeeded or failed,
        // and fails after 20 s.
        await("init", () -> InitState.curState != InitState.INITIALIZING);
        printGameMessages();
        // /kv requests belong to the tracker and were printed in tracker(), so they are skipped
        // here.
        for (EstvBackend.Request request : backend.received) {
            if (!request.path.equals("/kv")) {
                System.out.println("back end received: " + request);
            }
        }

        System.out.println("available() after init: " + BcSDKFacade.available());
        // Sets adultType 1 to show its effect on available(). The next call restores -DadultType,
        // which defaults to 2, before the broadcast.
        BcSDKFacade.updateStartParams("{\"adultType\":\"1\"}");
        System.out.println("available() after updateStartParams {\"adultType\":\"1\"}: " + BcSDKFacade.available());
        BcSDKFacade.updateStartParams("{\"adultType\":\"" + prop("adultType", "2") + "\"}");

        // The type 99 step is skipped when no gameCaller is held.
        if (PluginDataHolder.getInstance().gameCaller != null) {
            // The data field is itself a JSON string, so its quotes are escaped twice: once inside
            // the outer JSON and once in the Java literal.
            PluginDataHolder.getInstance().gameCaller.call("{\"type\":\"99\",\"data\":\"{\\\"Debug\\\":true,\\\"environment\\\":1}\"}");
            File debugFile = new File(FilePath.DIR_ROOT, SPUtils.DEBUG_CONFIG_IN_GAME);
            // If the debug file exists, its text is printed and the file is deleted. Otherwise the
            // messages this engine's caller passed on are printed.
            if (debugFile.exists()) {
                System.out.println("type 99 from the plugin, kept for the next init in " + debugFile.getName() + ": "
                        + new String(Files.readAllBytes(debugFile.toPath()), StandardCharsets.UTF_8));
                Files.delete(debugFile.toPath());
            } else {
                System.out.println("type 99 from the plugin, passed on by this engine's caller:");
                printGameMessages();
            }
        }
        if (BcSDKFacade.available()) {
            broadcast(controller);
        }
        backend.stop();
    }

    /**
     * The panel, the Douyin account, the plugin's host calls, the "more" dialog and the end of the
     * broadcast. The Douyin account that agrees to sign in is -Dnickname (empty: none) with -Davatar.
     */
    private static void broadcast(ActivityController<Activity> controller) throws Exception {
        Activity activity = controller.get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        BcSDKFacade.showPanel(activity, "{\"entry_type\":1}");
        // The wait only peeks at the started activity, so getNextStartedActivity below still
        // returns it.
        await("the panel", () -> app.peekNextStartedActivity() != null);
        Intent panel = app.getNextStartedActivity();
        System.out.println("showPanel started " + panel.getComponent().getClassName() + " with entry_type=" + panel.getIntExtra("entry_type", -1));

        IHostCaller host = PluginDataHolder.getInstance().hostCaller;
        call(host, "douyinIsAuthorized", "");
        // Nothing waits here, so the loading dialog is read right after the call, while the SDK
        // loads.
        host.callHostMethod("douyinInit", "", (code, data) -> System.out.println("plugin douyinInit -> " + code + " " + data));
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        if (loading != null && loading.isShowing()) {
            System.out.println("loading dialog shown while the Douyin SDK loads: " + picture(loading.getWindow().getDecorView(), "douyin-loading"));
        }
        // Once the broadcast API reports ready, the loading dialog's state is printed again.
        await("the Douyin SDK", DouyinBroadcastApi::isBroadcastReady);
        System.out.println("loading dialog showing after load: " + (loading != null && loading.isShowing()));

        String nickname = prop("nickname", "DouyinPlayer");
        // An empty -Dnickname passes null, so no account signs in, and the broadcast path below
        // prints and returns early.
        BroadcastLitePlugin.signIn(nickname.isEmpty() ? null : nickname, prop("avatar", "https://img.example/avatar.png"));
        BcSDKFacade.reAuthGetDouyinAccountData(activity);
        // The two waits look first for one entry and then for a second entry in the engine's list,
        // one for each account call.
        await("the account", () -> !engineReceived.isEmpty());
        BcSDKFacade.getDouyinAccountData(activity);
        await("the account", () -> engineReceived.size() > 1);
        printGameMessages();
        for (String method : new String[]{"douyinLogin", "douyinIsAuthorized", "douyinGetAccessToken", "douyinGetAccountInfo",
                "douyinGetAccountData", "douyinRefreshAccessToken"}) {
            call(host, method, "");
        }
        host.callHostMethod("setBroadcastingCallbackActivity", "{\"wxEntryPath\":\"" + activity.getPackageName()
                + ".wxapi.WXEntryActivity\",\"callbackClazz\":\"" + Activity.class.getName() + "\"}", null);

        host.callHostMethod("douyinStartBroadcast", "{\"kaibo_douyin_banner\":\"1\",\"kaibo_text_switch\":\"1\","
                + "\"kaibo_text_tips\":\"The text shows over the broadcast, up to 10 characters.\"}", null);
        // startLive serves as the condition, so it is called on each poll until it returns true.
        await("the broadcast dialog", BroadcastLitePlugin::startLive);
        await("the broadcast's start", () -> !GameNotifyUtil.calls.isEmpty());
        // The room id is read from the second field of the first GameNotifyUtil call, before
        // printPluginCalls clears the list.
        String roomId = new JSONObject(GameNotifyUtil.calls.get(0)[1]).optString("openRoomId");
        printPluginCalls();
        if (PluginDataHolder.getInstance().broadcastingState != BroadcastingState.BROADCASTING) {
            System.out.println("no broadcast without a signed-in Douyin account");
            return;
        }

        // The click's work is posted to the main looper, so idling lets the dialog appear before
        // it is read.
        BroadcastLitePlugin.press("on_more_click");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog more = ShadowDialog.getLatestDialog();
        // Each view is clicked once, with an idle after each click so its handlers run before the
        // next one.
        for (int id : new int[]{R.id.douyin_mic_open_checkbox, R.id.douyin_text_open_checkbox, R.id.douyin_text_style_small,
                R.id.douyin_text_style_green, R.id.douyin_text_location_top_checkbox, R.id.douyin_text_location_right_checkbox}) {
            more.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((EditText) more.findViewById(R.id.douyin_text_title_edit)).setText(prop("text", "GG"));
        // The rule view is clicked once to show the popup whose text is read next, and clicked
        // again before the dialog is drawn.
        more.findViewById(R.id.douyin_text_rule).performClick();
        PopupWindow rule = app.getLatestPopupWindow();
        System.out.println("rule tip: " + ((TextView) rule.getContentView().findViewById(R.id.broadcast_douyin_rule_tv)).getText());
        more.findViewById(R.id.douyin_text_rule).performClick();
        System.out.println("\"more\" dialog: " + picture(more.getWindow().getDecorView(), "douyin-more"));
        more.findViewById(R.id.douyin_confirm_tv).performClick();
        // The wait ends when the dialog stops showing after the confirm click.
        await("the dialog's data", () -> !more.isShowing());

        // Pausing and stopping, then starting and resuming, takes the activity to the background
        // and back.
        controller.pause().stop();
        controller.start().resume();
        BcSDKFacade.getBroadcastingStatus(activity);
        System.out.println("finishBroadcasting returned " + BcSDKFacade.finishBroadcasting(activity, "{\"reason\":\"game over\"}"));
        // The second finishBroadcasting call comes right after the first, and its return value is
        // printed as well.
        System.out.println("finishBroadcasting again returned " + BcSDKFacade.finishBroadcasting(activity, "{}"));
        // Waits for at least five plugin calls since printPluginCalls last cleared the list.
        await("the plugin", () -> GameNotifyUtil.calls.size() >= 5);
        printPluginCalls();
        call(host, "douyinTurnOffBroadcast", "{\"roomId\":\"" + roomId + "\"}");
        // printPluginCalls cleared the list just above, so this waits for a new call after the
        // turn-off.
        await("the broadcast's close", () -> !GameNotifyUtil.calls.isEmpty());
        host.callHostMethod("douyinQuitLogin", "", null);
        call(host, "douyinIsAuthorized", "");
        printPluginCalls();
    }

    /**
     * Calls the host as the plugin does, prints the answer and returns its data.
     */
    private static String call(IHostCaller host, String method, String params) {
        // A one-element array holds the answer because the lambda cannot assign a local. The
        // return keeps the text after the first space; for example, "0 {}" gives "{}".
        String[] answer = new String[1];
        host.callHostMethod(method, params, (code, data) -> answer[0] = code + " " + data);
        await(method, () -> answer[0] != null);
        System.out.println("plugin " + method + " -> " + answer[0]);
        return answer[0].substring(answer[0].indexOf(' ') + 1);
    }

    private static void printPluginCalls() {
        // Prints and clears the list under its lock, so a call added meanwhile either prints now
        // or is kept for the next print.
        synchronized (GameNotifyUtil.calls) {
            for (String[] call : GameNotifyUtil.calls) {
                System.out.println("plugin GameNotifyUtil." + call[0] + "(" + call[1] + ")");
            }
            GameNotifyUtil.calls.clear();
        }
    }

    /**
     * Draws the view as it would show into target/estvbc-NAME.png and returns that path.
     */
    private static String picture(View view, String name) throws Exception {
        // A view that was never laid out has width 0. It is measured to at most 1080 by 1920 and
        // laid out at its measured size. The dark gray fill shows through transparent areas.
        shadowOf(Looper.getMainLooper()).idle();
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, under target/, which must already exist.
        File file = new File("target", "estvbc-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * A tracker report as the SDK makes them, then the same after a connectivity change.
     */
    private static void tracker(EstvBackend backend, Activity activity) {
        // The ATTA id, token and business are passed as they stand, with BoxParamProvider
        // supplying the parameters.
        Track.getInstance().setContentProvider(new ContentProvider.Builder(new BoxParamProvider())
                .setAttaId("YOUR_ATTA_ID").setToken("YOUR_ATTA_TOKEN").setBusiness("boxkaibo").build()).init(activity);
        String event = prop("event", "example_event");
        Track.getInstance().event(event, Track.getInstance().buildAdditionParamsMap("0", "example"));
        // Waits until the back end holds exactly one /kv request, then reads the query fields of
        // that request.
        await("the tracker report", () -> backend.requests("/kv").size() == 1);
        EstvBackend.Request report = backend.requests("/kv").get(0);
        System.out.println("tracker report: event_code=" + report.query.get("event_code") + " v1=" + report.query.get("v1")
                + " v2=" + report.query.get("v2") + " log_id=" + report.query.get("log_id") + " f_network=" + report.query.get("f_network"));

        // Sets Wi-Fi both as the info for TYPE_WIFI and as the active network. The broadcast and
        // the idle then let receivers see the change before the second event.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The second event carries no extra params, and only its f_network is printed so it can be
        // set against the first.
        Track.getInstance().event(event, null);
        await("the second tracker report", () -> backend.requests("/kv").size() == 2);
        System.out.println("after joining wifi: f_network=" + backend.requests("/kv").get(1).query.get("f_network"));
    }

    /**
     * Prints and clears all four lists, not only the one engineReceived points at, so each call
     * shows only new messages.
     */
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
