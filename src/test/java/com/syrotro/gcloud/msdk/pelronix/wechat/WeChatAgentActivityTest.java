/*
 * Robolectric tests that start a WeChat entry activity with intents shaped like WeChat answers and
 * check the intent it starts next. `GameWeChatEntry` overrides `getAssets` to return a static
 * field, so each test decides whether the entry sees an INI that names a WeChat app id. `install`
 * puts a signed package into the shadow package manager, and `relaunch` creates the entry,
 * requires it to finish, and returns the intent it started. A test must set the assets and install
 * the package before calling `relaunch`.
 */
package com.syrotro.gcloud.msdk.pelronix.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;

import com.syrotro.gcloud.msdk.TestGameActivity;
import com.tencent.mm.opensdk.modelmsg.SendTdiAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatAgentActivityTest {
    /** WeChat's entry activity of a game whose INI names its WeChat app id. */
    public static class GameWeChatEntry extends WeChatAgentActivity {
        /**
         * Static, so every test shares it; each test has to assign it before `relaunch`, or the
         * entry reads whatever an earlier test left here.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    /**
     * Registers a package with a single signature in Robolectric's package manager, so code that
     * queries the installed package and its signatures finds it.
     */
    static void install(String packageName, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{signature};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * The entry is expected to finish inside `onCreate`; `getNextStartedActivity` takes the first
     * intent it started off the shadow's queue, or gives null if none was started.
     */
    private static Intent relaunch(Intent fromWeChat) {
        WeChatAgentActivity entry = Robolectric.buildActivity(GameWeChatEntry.class, fromWeChat).create().get();
        assertTrue(entry.isFinishing());
        return shadowOf(entry).getNextStartedActivity();
    }

    @Test
    public void weChatAnswersBringThePlayerBackToTheGame() throws Exception {
        // Only the assets of this game activity are kept: its INI names the WeChat app id wx0001.
        GameWeChatEntry.assets = TestGameActivity.build(new Intent(), "MSDKConfig.ini", "[微信渠道配置]\nWECHAT_APP_ID = wx0001\n")
                .get().getAssets();
        install("com.tencent.mm", new Signature(new byte[]{1}));
        // Type 1 carries an auth code, which ends up in the static `pluginDataCache` as JSON
        // {"code":"auth-code"}; it stays there for later tests.
        Intent login = relaunch(new Intent().putExtra("wx_type", 1).putExtra("wx_code", "auth-code").putExtra("wx_openid", "o1"));
        assertEquals("com.epicgames.ue4.GameActivity", login.getComponent().getClassName());
        assertEquals("WeChat", login.getStringExtra("platform"));
        assertEquals("o1", login.getStringExtra("openid"));
        assertEquals("{\"code\":\"auth-code\"}", WeChatAgentActivity.pluginDataCache);

        Intent launch = relaunch(new Intent().putExtra("wx_type", 6).putExtra("wx_openid", "o2"));
        assertEquals(0, launch.getIntExtra("THIRD_REQ_RESULT", -1));
        // Type 4 without an openid comes back with result -1 and no platform extra, unlike type 6
        // with openid o2, which gets 0.
        Intent noOpenId = relaunch(new Intent().putExtra("wx_type", 4));
        assertEquals(-1, noOpenId.getIntExtra("THIRD_REQ_RESULT", 0));
        assertFalse(noOpenId.hasExtra("platform"));
        Intent miniProgram = relaunch(new Intent().putExtra("wx_type", 19).putExtra("wx_ext_msg", "from mini program"));
        assertEquals("from mini program", miniProgram.getStringExtra("_wxobject_message_ext"));

        // With the second package installed, a transaction named with its prefix still goes back
        // to the game activity.
        install("com.syrotro.gamestick", new Signature(new byte[]{2}));
        Intent notForwarded = relaunch(new Intent().putExtra("_wxapi_baseresp_transaction", "gamestick_launch_1"));
        assertEquals("com.epicgames.ue4.GameActivity", notForwarded.getComponent().getClassName());

        SendTdiAuth.Resp tdi = new SendTdiAuth.Resp();
        tdi.tdiAuthBuffer = new byte[]{1, 2};
        // Base64 of bytes 01 02: 000000 010000 0010(00) gives A, Q, I, then one '=' pad, and the
        // encoder appends a newline.
        assertEquals("AQI=\n", WeChatUtils.getBase64StringFromBaseResp(tdi));
    }

    @Test
    public void withoutRegistrationNothingOfWeChatReachesTheGame() throws Exception {
        // The application's own assets hold no INI, so no app id is known and the answer reaches
        // the game without a platform.
        GameWeChatEntry.assets = RuntimeEnvironment.getApplication().getAssets();
        install("com.tencent.mm", new Signature(new byte[]{1}));
        Intent back = relaunch(new Intent().putExtra("wx_type", 1).putExtra("wx_code", "c"));
        assertFalse(back.hasExtra("platform"));
    }
}
