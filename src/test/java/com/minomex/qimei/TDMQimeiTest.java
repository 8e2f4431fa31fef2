/*
 * Robolectric tests for the Qimei bridge. After Init with an app id, GetQimei and GetQimei36
 * answer through a TDMBridgeCallback, and repeated requests are spaced on the shadow system clock.
 * Each callback is stored in results as key, code and value strings in arrival order, and the
 * assertions index into that list.
 */
package com.minomex.qimei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.minomex.callback.TDMBridgeCallback;
import com.tencent.gcloud.gpm.utils.TDMInfoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TDMQimeiTest {
    private final List<String[]> results = new ArrayList<>();
    /**
     * The code is turned into a string so that each entry fits a String array.
     */
    private final TDMBridgeCallback callback = (key, code, value) -> results.add(new String[]{key, "" + code, value});

    /** TDM's device info asks the bridge first: the performance monitor's device info carries the Qimei. */
    @Test
    public void qimeiIsGivenAtMostThreeTimesAMinuteApart() {
        Context app = RuntimeEnvironment.getApplication();
        Map<String, Object> configs = new HashMap<>();
        configs.put(TDMQimei.AppID, "tdm-test");
        TDMQimei qimei = TDMQimei.GetInstance().Init(configs);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61)); // the clock starts at 1970

        // This 16-hex-digit value from TDMInfoHelper is the value GetQimei is expected to return.
        String q16 = new TDMInfoHelper().mQIMEI;
        assertTrue(q16, q16.matches("[0-9a-f]{16}"));

        qimei.GetQimei(app, callback);
        // The call made right away gives no callback. The three later calls, 61 seconds apart, are
        // expected to give two between them.
        assertEquals(0, results.size());
        for (int i = 0; i < 3; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
            qimei.GetQimei(app, callback);
        }
        assertEquals(2, results.size());
        assertEquals(TDMQimei.GetQimei, results.get(0)[0]);
        assertEquals("0", results.get(0)[1]);
        // Code 0 together with the 16-digit value marks success.
        assertEquals(q16, results.get(0)[2]);

        qimei.GetQimei36(app, callback);
        assertEquals(TDMQimei.GetQimei36, results.get(2)[0]);
        // The two GetQimei answers fill indexes 0 and 1, so the 36-character result is at index 2.
        // It must begin with the 16-digit value.
        assertTrue(results.get(2)[2].length() == 36 && results.get(2)[2].startsWith(q16));
    }

    @Test
    public void missingAppIdFailsTheInit() {
        // With no app id in the configs, getQimei returns null and the callback receives the Init
        // key with code 1.
        BeaconQimei beacon = new BeaconQimei(Collections.emptyMap());
        assertNull(beacon.getQimei(RuntimeEnvironment.getApplication(), callback));
        assertEquals(1, results.size());
        assertEquals(TDMQimei.Init, results.get(0)[0]);
        assertEquals("1", results.get(0)[1]);
    }
}
