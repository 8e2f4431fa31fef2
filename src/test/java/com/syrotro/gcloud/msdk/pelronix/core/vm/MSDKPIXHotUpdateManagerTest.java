/*
 * Checks that MSDKPIXHotUpdateManager builds its FaaS request parameters from the game ID and host
 * in MSDKConfig.ini. It also checks that HotUpdate and getHotUpdateVM give null while the
 * PxEmbedMgr runtime is shut down, and that HotUpdate returns the request unchanged once the
 * runtime is started.
 */
package com.syrotro.gcloud.msdk.pelronix.core.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.pelronix.embedded.PxEmbedMgr;
import com.syrotro.gcloud.msdk.TestGameActivity;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MSDKPIXHotUpdateManagerTest {
    @After
    public void tearDown() {
        MSDKPlatform.releaseActivity();
        // ShutDown is repeated until IsStartUp reports false, so the next test begins with the
        // runtime down.
        while (PxEmbedMgr.IsStartUp()) {
            PxEmbedMgr.ShutDown();
        }
    }

    @Test
    public void paramsNameTheFaasRequestAndTheHotUpdateVmAnswersThem() throws Exception {
        Activity activity = TestGameActivity.build(new Intent(), "MSDKConfig.ini",
                "MSDK_GAME_ID = 77\nMSDK_PIX_FAAS_HOST = https://faas.example").setup().get();
        MSDKPlatform.registerMSDKLifeCycle(activity);
        // Must run before getHotUpdateParams so the parameters reflect this activity's ini.
        MSDKPIXHotUpdateManager.initParams();
        JSONObject params = new JSONObject(MSDKPIXHotUpdateManager.getHotUpdateParams("Core", "MSDKPIXCore",
                "asset://msdkpix/MSDKPIXCore"));
        assertEquals("LoadAppletFile", params.getString("type"));
        assertEquals("77", params.getString("gameid"));
        assertEquals("Core", params.getString("channel"));
        assertEquals("5.44.100.7675", params.getString("gameVersion"));
        // The request URL is the ini's host followed by a fixed path and query.
        assertEquals("https://faas.example/backend_polaris/?namespace=Faas&fn=MatchCGI&env=prod&lg=javascript&pdr_appid=827&s=pandora",
                params.getString("requestCGI"));

        // Shuts the runtime down so the next two assertions see it stopped.
        while (PxEmbedMgr.IsStartUp()) {
            PxEmbedMgr.ShutDown();
        }
        assertNull(MSDKPIXHotUpdateManager.HotUpdate(params.toString(), 1000));
        assertNull(MSDKPIXHotUpdateManager.getHotUpdateVM());
        // StartUp is expected to return 0 here, using the key from PxVMUtils.
        assertEquals(0, PxEmbedMgr.StartUp(activity, 0, PxVMUtils.getPixEncryptKey()));
        // With the runtime started, the answer is the request string itself.
        assertEquals(params.toString(), MSDKPIXHotUpdateManager.HotUpdate(params.toString(), 1000));
    }
}
