/*
 * Registers a TestGameActivity whose MSDKConfig.ini names observers Test and Missing. It then
 * sends lifecycle calls with parameter maps through executeLifecycle and checks what
 * TestLifeCycleObserver recorded.
 */
package com.syrotro.gcloud.msdk.api.lifecycle;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.syrotro.gcloud.msdk.TestGameActivity;
import com.syrotro.gcloud.msdk.TestLifeCycleObserver;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.JSMessageDefine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MSDKPIXPluginLifeCycleManagerTest {
    @After
    public void tearDown() {
        // Releases the registered activity so platform state does not carry into the next test.
        MSDKPlatform.releaseActivity();
    }

    @Test
    public void jsDrivenEventsReachTheIniObservers() throws Exception {
        // Missing has no observer class, yet the calls below still reach Test.
        MSDKPlatform.registerMSDKLifeCycle(TestGameActivity.build(new Intent(),
                "MSDKConfig.ini", "MSDK_LIFECYCLE_OBSERVERS = Test,Missing").setup().get());
        MSDKPIXPluginLifeCycleManager.registerChannel();
        // Cleared after registration so that only the executeLifecycle calls are counted.
        TestLifeCycleObserver.events.clear();

        // One map is reused, so keys from earlier calls stay in it for the later ones.
        HashMap<String, Object> params = new HashMap<>();
        params.put("requestCode", 1);
        params.put("resultCode", 2);
        params.put("intent", new Intent());
        MSDKPIXPluginLifeCycleManager.executeLifecycle(JSMessageDefine.LifeCycleMethod.onActivityResult, params);
        // Permissions and grant results are given as lists, not arrays.
        params.put("permissions", new ArrayList<>(Arrays.asList("p")));
        params.put("grantResults", new ArrayList<>(Arrays.asList(0)));
        MSDKPIXPluginLifeCycleManager.executeLifecycle(JSMessageDefine.LifeCycleMethod.onRequestPermissionsResult, params);
        params.put("intent", new Intent().putExtra("a", "x"));
        // The expected "onCreate x" shows that the bundle comes from the intent's extras.
        MSDKPIXPluginLifeCycleManager.executeLifecycle(JSMessageDefine.LifeCycleMethod.onCreate, params);

        assertEquals(Arrays.asList("onActivityResult 1 2", "onRequestPermissionsResult 1", "onCreate x"),
                TestLifeCycleObserver.events);
    }
}
