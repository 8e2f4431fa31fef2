/*
 * Checks what BcSDKFacade does once init has run and the panel has been opened. setUp goes through
 * Rig.openPanel, so each test starts with one started BroadcastingEntryActivity queued in the
 * application shadow and an empty record of plugin calls. Plugin calls are read from
 * GameNotifyUtil.calls with Rig.pluginCalls, which runs the main looper until enough calls arrive.
 * The broadcasting state lives in the shared PluginDataHolder, so tests set it directly and
 * tearDown puts it back.
 */
package com.tencent.estvbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.estv.broadcasting.biz.entry.BroadcastingEntryActivity;
import com.tencent.estv.broadcasting.gamenotify.GameNotifyUtil;
import com.tencent.estvbc.manager.BroadcastingState;
import com.tencent.estvbc.shadow.common.PluginDataHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import estvbc.EstvBackend;

@RunWith(RobolectricTestRunner.class)
public class BroadcastPanelTest {
    private EstvBackend backend;
    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Application shadow that queues the activities started in the test.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        backend = Rig.backend();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        Rig.openPanel(activity);
    }

    @After
    public void tearDown() {
        PluginDataHolder.getInstance().broadcastingState = BroadcastingState.UNBROADCASTED;
        backend.stop();
    }

    /**
     * Waits for the panel to be started, then takes it off the queue so that later checks see only
     * newer starts.
     */
    private Intent startedPanel() {
        Rig.await(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    @Test
    public void showPanelStartsThePluginEntryWithTheEntryTypeUnlessTheSwitchClosedOrABroadcastRuns() {
        Intent intent = startedPanel();
        assertEquals(BroadcastingEntryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("entry_type", -1));
        // The raw JSON given to showPanel is kept as recordParam, and its entry_type becomes the
        // intent extra.
        assertEquals("{\"entry_type\":2}", PluginDataHolder.getInstance().recordParam);
        assertEquals("p1", PluginDataHolder.getInstance().productId);

        // While a broadcast runs, and then with kaibo_switch "0" in the stored config, showPanel
        // must start nothing.
        PluginDataHolder.getInstance().broadcastingState = BroadcastingState.BROADCASTING;
        BcSDKFacade.showPanel(activity, "{}");
        PluginDataHolder.getInstance().broadcastingState = BroadcastingState.UNBROADCASTED;
        PluginDataHolder.getInstance().authBean.config_key.put("kaibo_switch", "0");
        BcSDKFacade.showPanel(activity, "{}");
        // A later status call is awaited at the plugin, giving the two showPanel calls time to act
        // before the check that no activity was started.
        BcSDKFacade.getBroadcastingStatus(activity);
        Rig.pluginCalls("getBroadcastingStatusFromGame", 1);
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void finishBroadcastingReachesThePluginOnlyWhileBroadcasting() {
        // When not broadcasting, the call returns false and the plugin is not told. When
        // broadcasting, it returns true, passes the JSON on and resets the state to UNBROADCASTED.
        assertFalse(BcSDKFacade.finishBroadcasting(activity, "{\"reason\":1}"));
        PluginDataHolder.getInstance().broadcastingState = BroadcastingState.BROADCASTING;
        assertTrue(BcSDKFacade.finishBroadcasting(activity, "{\"reason\":2}"));
        assertEquals(List.of("{\"reason\":2}"), Rig.pluginCalls("finishBroadcasting", 1));
        assertEquals(BroadcastingState.UNBROADCASTED, PluginDataHolder.getInstance().broadcastingState);
    }

    @Test
    public void theBroadcastStatusIsAskedOfThePlugin() {
        BcSDKFacade.getBroadcastingStatus(activity);
        // The status request reaches the plugin with an empty parameter string.
        assertEquals(List.of(""), Rig.pluginCalls("getBroadcastingStatusFromGame", 1));
    }

    @Test
    public void thePluginHearsWhenTheGameGoesToTheBackgroundAndComesBack() {
        // Pausing and stopping the activity tells the plugin of the background; starting and
        // resuming tells it of the foreground, which must be the last call.
        controller.pause().stop();
        Rig.pluginCalls("notifyGameToBackground", 1);
        controller.start().resume();
        Rig.pluginCalls("notifyGameToForeground", 1);
        assertEquals("notifyGameToForeground", GameNotifyUtil.calls.get(GameNotifyUtil.calls.size() - 1)[0]);
    }
}
