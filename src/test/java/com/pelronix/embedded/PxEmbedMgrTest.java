/*
 * Robolectric tests for PxEmbedMgr's static engine lifecycle and for the calls the engine makes
 * into Java through PxEmbedNative, with ShadowPxEmbedNative recording native calls and frame
 * ticks. StartUp calls are counted: ShutDown returns how many remain, and frames keep ticking on
 * the main looper until the count reaches zero. Because this state is static, setUp resets the
 * shadow and tearDown calls ShutDown until IsStartUp is false. Tests that change log or font
 * settings restore them in finally blocks.
 */
package com.pelronix.embedded;

import android.app.Activity;
import android.os.Looper;

import com.pelronix.embedded.Native.PxEmbedNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pelronix.ShadowPxEmbedNative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PxEmbedMgrTest {
    private Activity activity;

    @Before
    public void setUp() {
        ShadowPxEmbedNative.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Loops because startups are counted and each ShutDown removes only one.
        while (PxEmbedMgr.IsStartUp()) {
            PxEmbedMgr.ShutDown();
        }
    }

    private static void idle(int ms) {
        // Frames and posted work run on the main looper, so tests move its virtual clock forward
        // by the given number of milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startUpTicksUntilTheLastShutDown() {
        // 0 means started.
        assertEquals(0, PxEmbedMgr.StartUp(activity, 0, ""));
        assertTrue(PxEmbedMgr.IsStartUp());
        assertTrue(new File(PxEmbedMgr.GetCachePath()).isDirectory());
        idle(50);
        // 50 ms of looper time must produce at least one frame tick.
        assertTrue(ShadowPxEmbedNative.frameTicks > 0);

        assertEquals(0, PxEmbedMgr.StartUp(activity, 0, ""));
        // After two startups, the first ShutDown returns 1 and the engine keeps running. The
        // second returns 0 and stops it.
        assertEquals(1, PxEmbedMgr.ShutDown());
        assertTrue(PxEmbedMgr.IsStartUp());
        assertEquals(0, PxEmbedMgr.ShutDown());
        assertFalse(PxEmbedMgr.IsStartUp());
        int ticks = ShadowPxEmbedNative.frameTicks;
        idle(50);
        // No further ticks arrive once the last ShutDown is done.
        assertEquals(ticks, ShadowPxEmbedNative.frameTicks);
        // Shutting down an engine that is not started returns -3.
        assertEquals(-3, PxEmbedMgr.ShutDown());
    }

    @Test
    public void aSecretKeyTheEngineCannotVerifyKeepsItStopped() {
        // A key the engine cannot verify makes StartUp return KEY_NOT_VERIFIED and leaves the
        // engine stopped, so no frames tick and HotUpdate returns null.
        assertEquals(ShadowPxEmbedNative.KEY_NOT_VERIFIED, PxEmbedMgr.StartUp(activity, 0, "some-key"));
        assertFalse(PxEmbedMgr.IsStartUp());
        idle(50);
        assertEquals(0, ShadowPxEmbedNative.frameTicks);
        assertNull(PxEmbedMgr.HotUpdate("{}", 10));
    }

    @Test
    public void mainThreadStartUpInitsTheThreadAndShutDownUnInitsIt() {
        // StartUp is posted to the main looper, so the engine is not started until the looper has
        // run.
        PxEmbedMgr.MainThreadStartUp(activity, 20);
        assertFalse(PxEmbedMgr.IsStartUp());
        idle(0);
        assertTrue(PxEmbedMgr.IsStartUp());
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeThreadInit()"));

        PxEmbedMgr.MainThreadShutDown();
        idle(0);
        assertFalse(PxEmbedMgr.IsStartUp());
        List<String> calls = ShadowPxEmbedNative.calls;
        assertTrue(calls.indexOf("nativeThreadUnInit()") >= 0);
        // During shutdown, nativeThreadUnInit is called before nativeShutdown.
        assertTrue(calls.indexOf("nativeThreadUnInit()") < calls.indexOf("nativeShutdown()"));
    }

    @Test
    public void engineFileLoadsAreServedFromAssetsOnly() throws Exception {
        // Load requests are refused before StartUp.
        assertFalse(PxEmbedNative.CallJavaMgrStartLoadFile(1, "asset://metaJs/applet_loader_entrance", 3));
        PxEmbedMgr.StartUp(activity, 0, "");

        assertTrue(PxEmbedNative.CallJavaMgrStartLoadFile(7, "asset://metaJs/applet_loader_entrance", 3));
        String loaded = ShadowPxEmbedNative.calls.get(ShadowPxEmbedNative.calls.size() - 1);
        assertTrue(loaded, loaded.startsWith("nativeFileLoaded(7,metaJs/applet_loader_entrance,3,"));
        // Other schemes, missing assets and stop requests are all refused.
        assertFalse(PxEmbedNative.CallJavaMgrStartLoadFile(8, "http://127.0.0.1/a.js", 3));
        assertFalse(PxEmbedNative.CallJavaMgrStartLoadFile(9, "asset://missing.js", 3));
        assertFalse(PxEmbedNative.CallJavaMgrStopLoadFile(7, "asset://metaJs/applet_loader_entrance", 3));
    }

    @Test
    public void engineLogsReachListenersThroughTheGroupSwitch() throws Exception {
        List<String> logs = new ArrayList<>();
        IPxLogListener listener = PxLog.AddLogListener((group, level, text) -> logs.add(group + " " + level + " " + text));
        try {
            PxEmbedMgr.StartUp(activity, 0, "");
            logs.clear();
            // Engine group 1 maps to Script and level 2 to Error. The unlisted numbers 7 and 9
            // fall back to Core and Log.
            assertTrue(PxEmbedNative.CallJavaMgrLog(1, 2, "boom"));
            assertTrue(PxEmbedNative.CallJavaMgrLog(7, 9, "odd"));
            assertEquals("EPxLogGroupScript EPxLogLevelError boom", logs.get(0));
            assertEquals("EPxLogGroupCore EPxLogLevelLog odd", logs.get(1));

            // Switching the Script group off is sent to native as group 1. Later Script logs then
            // return false and do not reach listeners.
            PxLog.SwitchJniLogGroup(EPxLogGroupType.EPxLogGroupScript, false);
            assertTrue(ShadowPxEmbedNative.calls.contains("nativeSwitchJniLogGroup(1,false)"));
            assertFalse(PxEmbedNative.CallJavaMgrLog(1, 2, "hidden"));
            assertEquals(2, logs.size());
        } finally {
            // Restored here because log group switches and listeners are static and would carry
            // into other tests.
            PxLog.SwitchJniLogGroup(EPxLogGroupType.EPxLogGroupScript, true);
            PxLog.RemoveLogListener(listener);
        }
    }

    @Test
    public void hotUpdateAnswersAgainAfterARestart() {
        PxEmbedMgr.StartUp(activity, 0, "");
        // HotUpdate is expected to return the JSON it was given. The second call shows it still
        // answers after a ShutDown and a new StartUp.
        assertEquals("{\"a\":1}", PxEmbedMgr.HotUpdate("{\"a\":1}", 100));
        PxEmbedMgr.ShutDown();
        PxEmbedMgr.StartUp(activity, 0, "");
        assertEquals("{\"a\":2}", PxEmbedMgr.HotUpdate("{\"a\":2}", 100));
    }

    @Test
    public void uiRunnablesRunOnceWhenTheEngineAsks() throws Exception {
        int[] runs = {0};
        PxEmbedMgr.runOnUiThread(() -> runs[0]++);
        // The queued runnable runs on the first execute call and is then gone, so the second call
        // runs nothing.
        PxEmbedNative.CallJavaMgrExecuteUiRunnables();
        PxEmbedNative.CallJavaMgrExecuteUiRunnables();
        assertEquals(1, runs[0]);
    }

    @Test
    public void aUiRunnableMayQueueTheNextOne() throws Exception {
        int[] runs = {0};
        PxEmbedMgr.runOnUiThread(() -> PxEmbedMgr.runOnUiThread(() -> runs[0]++));
        PxEmbedNative.CallJavaMgrExecuteUiRunnables();
        // A runnable queued while the queue is running waits for the next execute call.
        assertEquals(0, runs[0]);
        PxEmbedNative.CallJavaMgrExecuteUiRunnables();
        assertEquals(1, runs[0]);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void threadInitNeedsTheEngineAndTheDpiRatioIsWhole() {
        // ThreadInit before StartUp does not reach native.
        PxEmbedMgr.ThreadInit();
        assertFalse(ShadowPxEmbedNative.calls.contains("nativeThreadInit()"));
        PxEmbedMgr.StartUp(activity, 0, "");
        PxEmbedMgr.ThreadInit();
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeThreadInit()"));
        // Under the xxhdpi qualifier the expected ratio is exactly 6.0, with zero tolerance.
        assertEquals(6.0f, PxEmbedMgr.GetDPIRatio(), 0f);
    }

    @Test
    public void fontSettingsGoToTheEngineAtStartOrAtOnce() {
        try {
            assertTrue(PxEmbedMgr.SystemFontAbility(true, EPxSystemFontLoadType.EPxSystemFontLoadAll, true));
            PxEmbedMgr.SetSystemFontDefaultFontFamily("Sans");
            PxEmbedMgr.StartUp(activity, 0, "");
            // Font settings made before StartUp travel in the first native call. The expected
            // fragment includes the Sans family and the abilities set above.
            assertTrue(ShadowPxEmbedNative.calls.get(0), ShadowPxEmbedNative.calls.get(0).contains(",default,16,true,0,true,Sans,"));
            // Once the engine is running, ability changes are refused with false. Size and family
            // changes still take effect at once.
            assertFalse(PxEmbedMgr.SystemFontAbility(false, EPxSystemFontLoadType.EPxSystemFontLoadAll, false));
            assertFalse(PxEmbedMgr.NativeFontAbility(false));
            PxEmbedMgr.SetSystemFontDefaultFontSize(20);
            assertEquals(20, PxEmbedNative.InnerGetDefaultFontSize());
            PxEmbedMgr.SetSystemFontDefaultFontFamily("Serif");
            assertEquals("Serif", PxEmbedNative.GetInnerDefaultFont());
        } finally {
            // Puts the static font settings back to their defaults for the tests that follow.
            PxEmbedMgr.ShutDown();
            PxEmbedMgr.SystemFontAbility(false, EPxSystemFontLoadType.EPxSystemFontLoadAll, false);
            PxEmbedMgr.SetSystemFontDefaultFontFamily("");
            PxEmbedMgr.SetSystemFontDefaultFontSize(0);
        }
    }

    @Test
    public void pagesShareTheClipboardOnTheMainThread() throws Exception {
        PxEmbedMgr.StartUp(activity, 0, "");
        PxEmbedNative.CallJavaViewSetClipboardText(1, "copied");
        // On the main thread, text set for page 1 is read back.
        assertEquals("copied", PxEmbedNative.CallJavaViewGetClipboardText(1));
        String[] offMain = {null};
        Thread thread = new Thread(() -> {
            PxEmbedNative.CallJavaViewSetClipboardText(1, "lost");
            offMain[0] = PxEmbedNative.CallJavaViewGetClipboardText(1);
        });
        thread.start();
        thread.join();
        // Off the main thread, set has no effect and get returns "", so the main thread still
        // reads "copied".
        assertEquals("", offMain[0]);
        assertEquals("copied", PxEmbedNative.CallJavaViewGetClipboardText(1));
    }
}
