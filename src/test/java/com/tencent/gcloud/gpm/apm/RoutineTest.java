/*
 * Checks that battery info reaches the native side only while a scene is running. After init with
 * a battery interval of 1 in the cloud config, nothing is posted during three seconds of looper
 * time. After markLevelLoad, a call starting "postBatteryInfo(2," appears within five seconds.
 */
package com.tencent.gcloud.gpm.apm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.gcloud.gpm.portal.GPMAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import gpm.ShadowGPMNativeHelper;

@RunWith(RobolectricTestRunner.class)
public class RoutineTest {
    @Test
    public void batteryIsSampledOnlyWhileASceneRuns() throws Exception {
        // Clears recorded calls and config left by earlier tests before the interval is set.
        ShadowGPMNativeHelper.reset();
        ShadowGPMNativeHelper.cc.put("mBatteryIntervals", 1);
        GPMAgent agent = new GPMAgent();
        agent.initContext(RuntimeEnvironment.getApplication(), "1234", "unity", false, 2);
        // Delayed work waits for the clock, which the main looper moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Gives any background thread time to post before the test checks that nothing was posted.
        Thread.sleep(500);
        assertTrue(ShadowGPMNativeHelper.callsOf("postBatteryInfo").isEmpty());
        agent.markLevelLoad("Lobby");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(ShadowGPMNativeHelper.await("postBatteryInfo(2,", 5000));
    }
}
