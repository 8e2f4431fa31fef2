/*
 * Runs the MSDK WeChat entry and popups inside Robolectric, with this code playing WeChat and the
 * game. The game activity is built with an INI and an empty local popup config as assets. Its
 * assets are kept in a static field, so the WeChat entry activity built later reads the same INI.
 * After the login answer and the QR window come the popups: a PopupServer serves a signed remote
 * config and a policy page, and the code polls until the popup is known, opens its dialog, renders
 * it to a PNG and clicks the confirm button. Each poll loop gives up after about 500
 * ten-millisecond rounds rather than failing.
 */
package msdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.epicgames.ue4.GameActivity;
import com.syrotro.gcloud.msdk.TestGameActivity;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.CommonTools;
import com.syrotro.gcloud.msdk.pelronix.wechat.WeChatAgentActivity;
import com.syrotro.gcloud.msdk.pelronix.wechat.qrcode.WeChatNativeQRCodeListener;
import com.syrotro.gcloud.msdk.pelronix.wechat.qrcode.WeChatNativeQRLogin;
import com.syrotro.gcloud.msdk.pelronix.wechat.qrcode.WeChatQRCodeActivity;
import com.syrotro.gcloud.msdk.popup.MSDKPopup;
import com.syrotro.gcloud.msdk.popup.base.MSDKDialogFragment;
import com.syrotro.gcloud.msdk.popup.utils.Md5;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Does WeChat's and the game's part for the MSDK WeChat entry and popups: WeChat (installed on
 * the device) answers a login of a game whose WeChat app id is -DwechatAppId, a QR-code login
 * shows its window (saved as target/msdk-qrcode.png) and is cancelled, then the popups load the
 * loopback popup server's config (signed with -DpopupKey) and show its policy, saved as
 * target/msdk-popup.png, which the player agrees to. Each result is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MsdkWeChatPopupHost {
    /**
     * Set in run before the entry activity is built; if it is still null, GameWeChatEntry would
     * hand out null assets.
     */
    static AssetManager gameAssets;

    /** WeChat's entry activity of this game, whose INI names the WeChat app id. */
    public static class GameWeChatEntry extends WeChatAgentActivity {
        @Override
        public AssetManager getAssets() {
            return gameAssets;
        }
    }

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(MsdkWeChatPopupHost.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Renders the view at exactly 720 by 1280 pixels with the native graphics mode. The target
     * directory must already exist, or FileOutputStream throws FileNotFoundException.
     */
    private static void save(View view, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File png = new File("target/" + name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    @Test
    public void run() throws Exception {
        // The INI holds a single section header with the WeChat app id key, taken from
        // -DwechatAppId or the default.
        String ini = "[微信渠道配置]\nWECHAT_APP_ID = " + System.getProperty("wechatAppId", "wx-example-app") + "\n";
        // The extra arguments pair an asset path with its contents. The local popup config starts
        // with an empty popup list, so no policy popup exists before the remote config.
        ActivityController<TestGameActivity> game = TestGameActivity.build(new Intent(), "MSDKConfig.ini", ini,
                "popup/MSDKPopupLocal.config", "{\"popups\":[]}").setup();
        gameAssets = game.get().getAssets();
        MSDKPlatform.initialize(game.get());
        // Registering a package under WeChat's package name lets the SDK's install check see
        // WeChat as installed.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(game.get().getPackageManager()).installPackage(weChat);

        // These extras stand in for WeChat's reply to a login. The entry activity reads them in
        // onCreate and starts the game activity with the result.
        Intent answer = new Intent().putExtra("wx_type", 1).putExtra("wx_code", "code-from-wechat").putExtra("wx_openid", "openid-1");
        WeChatAgentActivity entry = Robolectric.buildActivity(GameWeChatEntry.class, answer).create().get();
        // The started intent shows which activity the entry returns to and with what extras; the
        // static plugin data cache is printed beside it.
        Intent back = shadowOf(entry).getNextStartedActivity();
        System.out.println("WeChat login answer brings back " + back.getComponent().getClassName() + " with "
                + CommonTools.bundleToJson(back.getExtras()) + ", plugin data " + WeChatAgentActivity.pluginDataCache);

        WeChatNativeQRLogin.getInstance("seq-qr").showQRCode(game.get(), "nonce", "1700000000", "signature", "",
                new WeChatNativeQRCodeListener() {
                    @Override
                    public void notifyLoginSuccess(String json) {
                        System.out.println("QR login success " + json);
                    }

                    @Override
                    public void notifyLoginFail(String json) {
                        System.out.println("QR login ended " + json);
                    }
                });
        // Lets showQRCode's posted work start the QR activity before the test builds that activity
        // from the started intent.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<WeChatQRCodeActivity> window = Robolectric.buildActivity(WeChatQRCodeActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).setup();
        save(window.get().getWindow().getDecorView(), "msdk-qrcode.png");
        // Pressing back closes the QR window; the listener prints whichever result it is given.
        window.get().onBackPressed();

        String key = System.getProperty("popupKey", "example-game-key");
        String policy = "<h3>Privacy policy</h3><p>The game keeps your progress on its servers.</p>";
        // Try-with-resources closes the popup server even if a later step throws.
        try (PopupServer server = new PopupServer(key)) {
            server.pages.put("/policy.html", policy);
            // One popup for the policy scene whose uri points at the served page. Its sig is the
            // MD5 of that exact page body, so changing the policy text here also changes the
            // signature.
            server.popups = new JSONArray().put(new JSONObject().put("pop_id", 1).put("scene", "policy").put("scene_type", 0)
                    .put("content_type", 1).put("pop_type", 2).put("pop_freq", 1)
                    .put("uri", server.url() + "/policy.html").put("sig", Md5.md5(policy)));
            MSDKPopup.init(game.get());
            System.out.println("policy popup before the remote config: " + MSDKPopup.havePopupWindow(game.get(), "policy"));
            MSDKPopup.requestRemoteConfig(server.url(), "1001", key);
            // Waits up to 500 rounds of 10 ms for the remote config to register the policy popup;
            // if it never does, the later printout shows false.
            for (int i = 0; i < 500 && !MSDKPopup.havePopupWindow(game.get(), "policy"); i++) {
                Thread.sleep(10);
            }
            System.out.println("server asked: " + server.requests);
            System.out.println("policy popup after it: " + MSDKPopup.havePopupWindow(game.get(), "policy"));
            // A one-element array lets the lambda store the dialog's answer, since a local
            // captured by a lambda must be effectively final.
            String[] result = new String[1];
            MSDKPopup.showDialog(game.get(), "policy", (action, message) -> result[0] = action + " " + message);
            View agree = null;
            // Each round pumps the main looper so the dialog fragment can show, then looks for the
            // confirm button by its resource name; it stops once found or after 500 rounds.
            for (int i = 0; i < 500 && agree == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Dialog dialog = MSDKDialogFragment.getInstance().getDialog();
                agree = dialog == null ? null : dialog.findViewById(game.get().getResources()
                        .getIdentifier("msdkpopup_policy_dialog_confirm", "id", game.get().getPackageName()));
                Thread.sleep(10);
            }
            save(MSDKDialogFragment.getInstance().getDialog().getWindow().getDecorView(), "msdk-popup.png");
            // If the button was never found, agree is still null and this call throws.
            agree.performClick();
            // The answer may be delivered through the main looper, so the loop keeps pumping it
            // until the callback sets the result or 500 rounds pass.
            for (int i = 0; i < 500 && result[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("policy popup answered: " + result[0] + "; shown again: "
                    + MSDKPopup.havePopupWindow(game.get(), "policy"));
        }
    }
}
