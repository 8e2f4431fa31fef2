/*
 * Drives the GPMAgent facade. It checks the native calls it makes, read back from
 * ShadowGPMNativeHelper as strings like "name(arg,...)", and the events reported through
 * ShadowMinoMex. Tests cover init and its repeat and disable codes, cloud and local switches,
 * scene and tag numbering, plain and step events, persisted settings, queries, start-up time,
 * lifecycle and memory callbacks, debug logging, trace route and display changes. Recorded calls
 * and config are reset before each test.
 */
package com.tencent.gcloud.gpm.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.tencent.gcloud.gpm.apm.ApmLocalStrategy;
import com.tencent.gcloud.gpm.apm.ApmModule;
import com.tencent.gcloud.gpm.apm.LifeCycleMgr;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import gpm.ShadowGPMNativeHelper;
import tdm.ShadowMinoMex;

@RunWith(RobolectricTestRunner.class)
public class GPMAgentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetNativeSide() {
        ShadowGPMNativeHelper.reset();
    }

    /**
     * Asserts that init returns 0, then clears the calls init made, so asserts see only the calls
     * that come after.
     */
    private GPMAgent initAgent(int disable) {
        GPMAgent agent = new GPMAgent();
        assertEquals(0, agent.initContext(app, "1234", "unity", false, disable));
        ShadowGPMNativeHelper.calls.clear();
        return agent;
    }

    private static List<String> calls(String name) {
        return ShadowGPMNativeHelper.callsOf(name);
    }

    @Test
    public void initStartsTheSessionOnceWithAPersistedDeviceId() {
        GPMAgent agent = new GPMAgent();
        assertEquals(0, agent.initContext(app, "1234", "unity", false, 0));
        // The device id is a 36-character string saved under tri_uuid_str in shared preferences,
        // and the agent hands back the same one.
        String deviceId = app.getSharedPreferences("tri_cfg", 0).getString("tri_uuid_str", "");
        assertEquals(36, deviceId.length());
        assertEquals(deviceId, agent.getSDKDefinedDeviceID());
        assertTrue(calls("initNativeSession").get(0).startsWith("initNativeSession(1234,839,8.3.9.2.3.3,"));
        assertEquals(1, calls("startNativeMonitoring").size());
        // A second init on the same agent returns 10001 and does not start the session again.
        assertEquals(10001, agent.initContext(app, "1234", "unity", false, 0));
        assertEquals(1, calls("initNativeSession").size());
    }

    @Test
    public void cloudControlCanStopTheModuleOrTheWholeAgent() throws Exception {
        // With the module switched off in the cloud config, init returns 10003. Later scene calls
        // and monitoring never reach native.
        ShadowGPMNativeHelper.cc.put("mEnabledModule", false);
        GPMAgent apmOff = new GPMAgent();
        assertEquals(10003, apmOff.initContext(app, "1234", "unity", false, 2));
        apmOff.markLevelLoad("Lobby");
        assertTrue(calls("levelControl").isEmpty());
        assertTrue(calls("startNativeMonitoring").isEmpty());

        // A stored strategy file with INIT "0" makes an agent with disable 0 return 10003 too.
        // Only one initNativeSession call is recorded across both inits.
        try (FileOutputStream out = app.openFileOutput("apm_standalone_cc_http", 0)) {
            out.write("{\"strategyMap\":{\"INIT\":\"0\",\"fileName_a\":\"f\"}}".getBytes());
        }
        assertEquals(10003, new GPMAgent().initContext(app, "1234", "unity", false, 0));
        assertTrue(calls("initNativeSession").size() == 1);
    }

    @Test
    public void scenesTakeConsecutiveIndexesAndOpenTagsStopAtEight() {
        // Lobby's load gives code 1 with a 36-character id. The first completed gives code 2, and
        // the repeated completed adds nothing.
        GPMAgent agent = initAgent(2);
        agent.markLevelLoad("Lobby");
        agent.markLevelLoadCompleted();
        agent.markLevelLoadCompleted();
        for (int i = 0; i < 9; i++) {
            agent.beginTag("t" + i);
        }
        agent.beginTag("t7");
        agent.endTag();
        agent.markLevelFin();
        agent.markLevelLoad("Battle");
        List<String> level = calls("levelControl");
        assertTrue(level.get(0).matches("levelControl\\(30000,1,0,Lobby,[0-9a-f-]{36}\\)"));
        assertEquals("levelControl(30000,2,0,Lobby,)", level.get(1));
        // The second argument is the code. Nine begins give only eight code-11 calls, at positions
        // 2 to 9, so open tags stop at eight.
        assertEquals(8, Collections.frequency(Arrays.asList(level.stream().map(c -> c.split(",")[1]).toArray()), "11"));
        // endTag gives a code-13 call for t7 at position 10, so the repeated begin of t7 added no
        // call.
        assertEquals("levelControl(30000,13,0,t7,)", level.get(10));
        assertEquals("levelControl(30000,3,0,Lobby,)", level.get(11));
        // The next scene takes index 30001.
        assertTrue(level.get(12).startsWith("levelControl(30001,1,0,Battle,"));
    }

    @Test
    public void pausedSceneRefusesTagsAndLocalMainSwitchEndsTheScene() {
        GPMAgent agent = initAgent(2);
        agent.markLevelLoad("Lobby");
        agent.markLevelPause();
        // A tag begun while the scene is paused adds no levelControl call. Pause and continue post
        // 1 and 2.
        agent.beginTag("t");
        agent.markLevelContinue();
        // Turning local switch 0 off ends Lobby with a code-3 call. The Battle load after it adds
        // nothing, which leaves two levelControl calls.
        agent.SetLocalStrategy(0, false);
        agent.markLevelLoad("Battle");
        // Turns the switch back on, because the local strategy is a singleton that later tests
        // share.
        agent.SetLocalStrategy(0, true);
        assertEquals(Arrays.asList("postPause(1)", "postPause(2)"), calls("postPause"));
        List<String> level = calls("levelControl");
        assertEquals(2, level.size());
        assertEquals("levelControl(30000,3,0,Lobby,)", level.get(1));
        assertEquals("setLocalStrategy(0,false)", calls("setLocalStrategy").get(0));
    }

    @Test
    public void eventsReachNativeAndGemReportsThemThroughTdm() {
        GPMAgent agent = initAgent(0);
        // "NA" is forwarded as null, while other strings pass through unchanged.
        agent.postEvent(7, "NA");
        agent.postEvent(8, "x");
        // A named event with a map goes to the ShadowMinoMex reports, not to native postEvent, and
        // the report gains the app id.
        agent.postEvent("match", Collections.singletonMap("mode", "ranked"));
        assertEquals(Arrays.asList("postEvent(7,null)", "postEvent(8,x)"), calls("postEvent"));
        ShadowMinoMex.Report report = ShadowMinoMex.reports.get(ShadowMinoMex.reports.size() - 1);
        assertEquals("match", report.eventName);
        assertEquals("ranked", report.eventInfo.get("mode"));
        assertEquals("1234", report.eventInfo.get("appId"));
    }

    @Test
    public void apmStepEventsNeedTheApiOptIn() {
        GPMAgent agent = initAgent(2);
        // Before enableApmStepEvent the step is not packed. After enabling and
        // linkStepEventSession, one call carries the step fields with the last string argument at
        // the end.
        agent.postStepEvent("login", 1, 0, 0, "ok", "", false, false);
        assertTrue(calls("packetAndSendByTDM").isEmpty());
        agent.enableApmStepEvent();
        agent.linkStepEventSession("login");
        agent.postStepEvent("login", 1, 0, 0, "ok", "f1", false, false);
        List<String> sent = calls("packetAndSendByTDM");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("packetAndSendByTDM(login,1,0,0,ok,"));
        assertTrue(sent.get(0).endsWith(",f1)"));
    }

    @Test
    public void settingsArePersistedAndForwarded() {
        GPMAgent agent = initAgent(2);
        agent.setOpenId("u1");
        // The server time is forwarded with a second number and a trailing 1.
        agent.syncServerTime(1700000000L);
        // Local switch 2 off turns memory collection off. The finally block turns it back on even
        // if the assert fails, since the strategy singleton is shared.
        agent.SetLocalStrategy(2, false);
        try {
            assertFalse(ApmLocalStrategy.getInstance().CollectMem());
        } finally {
            agent.SetLocalStrategy(2, true);
        }
        // setOpenId stores the id in the apm_cfg preferences as well as forwarding it.
        assertEquals("u1", app.getSharedPreferences("apm_cfg", 0).getString("apm_user_name", ""));
        assertEquals("setOpenId(u1)", calls("setOpenId").get(0));
        assertTrue(calls("syncServerTime").get(0).matches("syncServerTime\\(1700000000,\\d+,1\\)"));
    }

    @Test
    public void queriesAnswerBeforeAndAfterInit() {
        // Before init, the info query returns -1 and the device id is empty.
        assertEquals(-1, new GPMAgent().getApmInfo(3, true));
        assertEquals("", new GPMAgent().getSDKDefinedDeviceID());
        GPMAgent agent = initAgent(2);
        // A sticky battery broadcast with voltage 4200 and temperature 310 is posted. Idling lets
        // it be received, and it is forwarded with the other fields 0.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200).putExtra(BatteryManager.EXTRA_TEMPERATURE, 310));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("postBatteryInfo(1,0,0,0,0,0,4200,310)", calls("postBatteryInfo").get(0));
        assertEquals(4200, agent.getApmInfo(3, true));
        // Query 3 returns the voltage, query 5 returns 31 (the temperature 310 divided by ten),
        // and query 6 returns -2.
        assertEquals(31, agent.getApmInfo(5, true));
        assertEquals(-2, agent.getApmInfo(6, true));
        // Code 130 maps to the repeated-init message.
        assertEquals("InitContext, init more than once", agent.getErrorMsg(130));
    }

    @Test
    public void startUpTimeWaitsForInit() throws Exception {
        // Start-up is marked finished before any agent inits. The start-up time is posted after
        // init, ending with true, and the test waits up to five seconds for it.
        ApmModule.startUpFinish();
        assertEquals(0, new GPMAgent().initContext(app, "1234", "unity", false, 2));
        assertNotNull(ShadowGPMNativeHelper.await("postStartUpTime(", 5000));
        assertTrue(calls("postStartUpTime").get(0).endsWith(",true)"));
    }

    @Test
    public void lifecycleAndTrimMemoryReachNative() {
        initAgent(2);
        // Two identical trim callbacks produce a single low-memory post.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(1, calls("postLowMemoryStatus").size());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause().stop().destroy();
        List<String> status = calls("postFbStatus");
        assertEquals(6, status.size());
        // The six posts come in callback order. Stopped posts 6 and destroyed posts 5, so the
        // codes do not follow that order.
        String[] expected = {"1,created", "2,started", "3,resumed", "4,paused", "6,stopped", "5,destroyed"};
        for (int i = 0; i < 6; i++) {
            assertEquals("postFbStatus(" + expected[i] + ",android.app.Activity)", status.get(i));
        }
    }

    @Test
    public void lifecycleWithoutListenersStillReachesNative() {
        // Registering with a null listener still reports all six lifecycle steps, without any
        // agent init.
        LifeCycleMgr.registerLifeCycle(app, null);
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        assertEquals(6, calls("postFbStatus").size());
    }

    @Test
    public void debugModeRoutesLogsToTheGameAndTheMarkerFileTurnsOnVerbose() throws Exception {
        // An empty __apmtmode file in the app's files turns on verbose mode at init.
        app.openFileOutput("__apmtmode", 0).close();
        GPMAgent agent = new GPMAgent();
        // With debug true, GPMLogger output goes to the game player's message list, sent to
        // GPMObserver's GPMOnLog as "[GPM]<level>__<text>".
        agent.initContext(app, "1234", "unity", true, 2);
        assertEquals(1, calls("enableVerboseMode").size());
        UnityPlayer.messages.clear();
        GPMLogger.dispatch(7, "x");
        assertEquals(Arrays.asList("GPMObserver", "GPMOnLog", "[GPM]7__x"), Arrays.asList(UnityPlayer.messages.get(0)));
    }

    @Test
    public void traceRouteNeedsInit() {
        GPMAgent agent = new GPMAgent();
        // Before init, a trace route is dropped.
        agent.TraceRoute("127.0.0.1");
        assertTrue(calls("traceRoute").isEmpty());
        agent.initContext(app, "1234", "unity", false, 2);
        agent.TraceRoute("127.0.0.1");
        assertEquals(Collections.singletonList("traceRoute(127.0.0.1)"), calls("traceRoute"));
    }

    @Test
    public void addedAndRemovedDisplaysAreReported() {
        initAgent(2);
        // Adding and then removing a display each post a change with the display id: 0 for added,
        // 1 for removed. Idling lets the display listener run.
        int id = ShadowDisplayManager.addDisplay("w100dp-h100dp");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDisplayManager.removeDisplay(id);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("postDisplayChange(" + id + ",0)", "postDisplayChange(" + id + ",1)"),
                calls("postDisplayChange"));
    }
}
