/*
 * Robolectric tests of the native WeChat QR login: the singleton for a sequence id starts the QR
 * window by sending the game an intent whose "action" extra says the code is ready. The test takes
 * that intent off the game's shadow and builds `WeChatQRCodeActivity` from it. An auth result or a
 * back press then reaches the listener, which records each call as a string. Each test registers
 * the game activity with `MSDKPlatform`, and `tearDown` releases it.
 */
package com.syrotro.gcloud.msdk.pelronix.wechat.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.syrotro.gcloud.msdk.TestGameActivity;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeChatNativeQRLoginTest {
    /**
     * Each listener call adds a "success " or "fail " prefix before the JSON, and the tests strip
     * that prefix to parse the rest.
     */
    private final List<String> results = new ArrayList<>();
    private final WeChatNativeQRCodeListener listener = new WeChatNativeQRCodeListener() {
        @Override
        public void notifyLoginSuccess(String json) {
            results.add("success " + json);
        }

        @Override
        public void notifyLoginFail(String json) {
            results.add("fail " + json);
        }
    };

    @After
    public void tearDown() {
        // Drops the activity that `registerMSDKLifeCycle` registered, so the next test registers
        // its own.
        MSDKPlatform.releaseActivity();
    }

    private ActivityController<WeChatQRCodeActivity> showQRCode(Activity game) {
        // The empty fifth argument is the scope; `getInstance` with the same id hands back the
        // same instance, which `onAuthFinish` later uses.
        WeChatNativeQRLogin.getInstance("seq").showQRCode(game, "nonce", "1700000000", "sig", "", listener);
        // Runs work posted to the main looper, so the intent the game started is on the queue
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent ready = shadowOf(game).getNextStartedActivity();
        assertEquals(WeChatQRCodeActivity.ACTION_ON_QRCODE_READY, ready.getStringExtra("action"));
        // `setup` runs create, start and resume, so the QR image view exists and holds a drawable.
        return Robolectric.buildActivity(WeChatQRCodeActivity.class, ready).setup();
    }

    @Test
    public void theQrWindowShowsTheCodeAndReportsTheOutcome() throws Exception {
        Activity game = TestGameActivity.build(new Intent(), "MSDKConfig.ini", "[微信渠道配置]\nWECHAT_APP_ID = wx0001\n").setup().get();
        MSDKPlatform.registerMSDKLifeCycle(game);
        ActivityController<WeChatQRCodeActivity> window = showQRCode(game);
        // The view id is looked up by name in the game's package.
        ImageView code = window.get().findViewById(window.get().getResources().getIdentifier("qrcode_iv", "id", game.getPackageName()));
        assertTrue(code.getDrawable() != null);

        // A successful auth with code "qr-code" sends the game an auth intent (to close the
        // window) and a success JSON with channelID 1 and the code wrapped in pluginData.
        WeChatNativeQRLogin.getInstance("seq").onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, "qr-code");
        Intent close = shadowOf(game).getNextStartedActivity();
        assertEquals(WeChatQRCodeActivity.ACTION_ON_QRCODE_AUTH, close.getStringExtra("action"));
        JSONObject success = new JSONObject(results.get(0).substring("success ".length()));
        assertEquals(1, success.getInt("channelID"));
        assertEquals("{\"code\":\"qr-code\"}", success.getString("pluginData"));

        window = showQRCode(game);
        // Backing out of a second window reports a fail with code 2 and the sequence id, as the
        // second result.
        window.get().onBackPressed();
        JSONObject cancel = new JSONObject(results.get(1).substring("fail ".length()));
        assertEquals(2, cancel.getInt("code"));
        assertEquals("seq", cancel.getString("seqId"));
    }

    @Test
    public void withoutAWeChatAppIdTheLoginFailsAtOnce() throws Exception {
        // A bare activity has no INI and so no app id; the failure with code 3 is recorded at
        // once, without idling the looper.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.registerMSDKLifeCycle(game);
        WeChatNativeQRLogin.getInstance("seq2").showQRCode(game, "n", "t", "s", "snsapi_extra", listener);
        assertEquals(3, new JSONObject(results.get(0).substring("fail ".length())).getInt("code"));
    }
}
