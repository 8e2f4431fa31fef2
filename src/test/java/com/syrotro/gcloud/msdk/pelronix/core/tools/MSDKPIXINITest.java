/*
 * Checks how MSDKPIXINI reads MSDKConfig.ini from the registered activity: comment stripping,
 * first match winning, keys found under a section header, debug-channel matching and defaults for
 * absent keys. A second test reads a section-scoped property and manifest meta-data.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.syrotro.gcloud.msdk.TestGameActivity;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MSDKPIXINITest {
    @After
    public void tearDown() {
        MSDKPlatform.releaseActivity();
    }

    @Test
    public void iniValuesFollowCommentsFirstMatchAndDefaults() throws Exception {
        // Before any test activity is registered, the game ID reads as 12.
        assertEquals(12, MSDKPIXINI.getGameID());
        MSDKPlatform.registerMSDKLifeCycle(TestGameActivity.build(new Intent(), "MSDKConfig.ini",
                "MSDK_GAME_ID = 77 # the game\nMSDK_GAME_ID = 78\n[s]\nMSDK_DEBUG=1\nMSDK_DEBUG_CHANNEL = netimg\n").setup().get());
        // 77 and not 78: the first matching line wins, and the trailing "# the game" is dropped
        // before the number is parsed.
        assertEquals(77, MSDKPIXINI.getGameID());
        // MSDK_DEBUG sits under the [s] header and is still read.
        assertTrue(MSDKPIXINI.isDebug());
        assertTrue(MSDKPIXINI.getDebugConfig("net", false));
        // Once the channel key is present it decides the answer: "net" is within "netimg" and
        // gives true over a false default, while "web" is absent and gives false over a true
        // default.
        assertFalse(MSDKPIXINI.getDebugConfig("web", true));
        // Reads true even though the ini has no such key.
        assertTrue(MSDKPIXINI.isPixFaasUpdate());
        assertEquals("d", MSDKPIXINI.getValue("MSDK_PIX_FAAS_HOST", "d"));
    }

    @Test
    public void sectionKeysAndManifestMetaData() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("0", ConfigManager.getInstance(app).readProperties("微信渠道配置", "WECHAT_IGNORE_EMPTY_CHANNEL_OPENID"));
        // A key that exists only in another section reads as an empty string here.
        assertEquals("", ConfigManager.getInstance(app).readProperties("微信渠道配置", "MSDK_GAME_ID"));
        assertEquals("com.epicgames.ue4.GameActivity", MetaDataUtils.readFromAppLN(app, "MSDK_GAME_ACTIVITY_CLASS_NAME", ""));
        // An absent meta-data key returns the caller's default.
        assertEquals("none", IT.Meta.readFromAppLN(app, "NO_SUCH_KEY", "none"));
    }
}
