/*
 * Drives MSDKJSMinors against Robolectric's secure settings, with a JS handler that records every
 * message it is given. The test writes minors_mode and minors_mode_age_range through the
 * registered activity's resolver, then re-reads them with updateMinorInfo. A change of mode is
 * expected to send a report message to JS. The turnOn and turnOff answers also arrive as JS
 * messages, and turnOff's answer depends on whether the package manager resolves the exit action.
 */
package com.syrotro.gcloud.msdk.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MSDKJSMinorsTest {
    /**
     * Every string handed to the JS message handler, in order; lastData reads the newest.
     */
    private final List<String> toJs = new ArrayList<>();

    /**
     * Releases the activity the test registered, so the next test registers its own.
     */
    @After
    public void tearDown() {
        MSDKPlatform.releaseActivity();
    }

    /**
     * Parses the newest JS message and returns its data field as a string; with no message yet,
     * get(-1) throws.
     */
    private String lastData() throws Exception {
        return new JSONObject(toJs.get(toJs.size() - 1)).getString("data");
    }

    @Test
    public void systemStateIsReadAndChangesAndSwitchesReachJs() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.registerMSDKLifeCycle(activity);
        MSDKPIXMessageUtils.setJsMessageHandler(toJs::add);
        Settings.Secure.putInt(activity.getContentResolver(), "minors_mode", 1);
        Settings.Secure.putInt(activity.getContentResolver(), "minors_mode_age_range", 3);
        MSDKJSMinors.updateMinorInfo();
        assertEquals(1, MSDKJSMinors.getMode());
        assertEquals(3, MSDKJSMinors.getAgeRange());

        Settings.Secure.putInt(activity.getContentResolver(), "minors_mode", 0);
        // Going from mode 1 to mode 0 is expected to push a report whose mode is the string "0".
        MSDKJSMinors.updateMinorInfo();
        assertEquals(0, MSDKJSMinors.getMode());
        JSONObject report = new JSONObject(lastData());
        assertEquals("report", report.getString("method"));
        assertEquals("0", report.getString("mode"));

        // With nothing registered in the package manager yet, turnOn answers ret "7".
        MSDKJSMinors.turnOn();
        assertEquals("7", new JSONObject(lastData()).getString("ret"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "android";
        info.activityInfo.name = "MinorsSettings";
        // Registers an activity for the exit action, so turnOff can start it and answer ret "0".
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.action.EXIT_MINORS_MODE"), info);
        MSDKJSMinors.turnOff();
        assertEquals("0", new JSONObject(lastData()).getString("ret"));
        assertEquals("com.android.action.EXIT_MINORS_MODE", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
