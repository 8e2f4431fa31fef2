/*
 * Drives MSDKPlatform under Robolectric against a test game activity built with an in-memory
 * MSDKConfig.ini. It checks that initialize reads the ini, keeps the activity, and passes that
 * activity's lifecycle to the configured observers and to the native layer shadow. Once the script
 * library has loaded, lifecycle events also go to script messages. Every test captures script
 * messages through the handler set in setUp, and tearDown releases the activity so the static
 * platform state does not carry into the next test.
 */
package com.syrotro.gcloud.msdk.pelronix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.syrotro.gcloud.msdk.TestGameActivity;
import com.syrotro.gcloud.msdk.TestLifeCycleObserver;
import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.pelronix.core.lifecycle.MSDKPIXLifeCycleManager;
import com.syrotro.gcloud.msdk.pelronix.core.tools.JSMessageDefine;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXInit;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import msdk.ShadowLifeCycleNative;
import msdk.ShadowMSDKLog;

@RunWith(RobolectricTestRunner.class)
public class MSDKPlatformTest {
    /**
     * The game id is followed by an inline '#' comment, and the tests still expect the game id to
     * be 77. The tests also expect the observer entry to feed TestLifeCycleObserver.events.
     */
    static final String INI = "MSDK_GAME_ID = 77 # the game\nMSDK_LIFECYCLE_OBSERVERS = Test\n";
    private final List<String> toJs = new ArrayList<>();
    private ActivityController<TestGameActivity> controller;

    /** Starts the SDK on a fresh game activity, as the game does in its onCreate. */
    static ActivityController<TestGameActivity> startGame(Intent intent) throws Exception {
        ActivityController<TestGameActivity> controller = TestGameActivity.build(intent, "MSDKConfig.ini", INI).setup();
        // isInited is a private static flag. Resetting it by reflection means each test's
        // initialize starts from an uninitialised state, even when an earlier test in the same run
        // has set it.
        Field inited = MSDKPlatform.class.getDeclaredField("isInited");
        inited.setAccessible(true);
        inited.set(null, false);
        assertTrue(MSDKPlatform.initialize(controller.get()));
        return controller;
    }

    @Before
    public void setUp() {
        TestLifeCycleObserver.events.clear();
        // Every message bound for script code goes into toJs, so the tests can compare the exact
        // strings sent.
        MSDKPIXMessageUtils.setJsMessageHandler(toJs::add);
    }

    @After
    public void tearDown() {
        MSDKPlatform.releaseActivity();
    }

    @Test
    public void initializeReadsTheIniAndHandsTheGameActivityLifecycleOn() throws Exception {
        controller = startGame(new Intent().putExtra("a", "1"));
        assertSame(controller.get(), MSDKPlatform.getActivity());
        assertEquals(77, ShadowMSDKLog.gameID);
        // The observer's first event is onCreate, and the native shadow receives the launch
        // intent's extras serialised as a JSON object.
        assertEquals("onCreate 1", TestLifeCycleObserver.events.get(0));
        assertTrue(ShadowLifeCycleNative.calls.contains("onCreate {\"a\":\"1\"}"));

        controller.pause();
        assertEquals("onPause", TestLifeCycleObserver.events.get(TestLifeCycleObserver.events.size() - 1));
        assertTrue(ShadowLifeCycleNative.calls.contains("onPause"));
        // A second, unrelated Activity is set up and paused. The event count stays the same, so
        // only the activity given to initialize has its lifecycle forwarded.
        int seen = TestLifeCycleObserver.events.size();
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertEquals(seen, TestLifeCycleObserver.events.size());
    }

    @Test
    public void activityResultGoesToObserversAndToJsOnceLoaded() throws Exception {
        // With the activity released by the previous tearDown, an activity result reaches no
        // observer.
        MSDKPlatform.onActivityResult(1, 1, null);
        assertTrue(TestLifeCycleObserver.events.isEmpty());

        controller = startGame(new Intent());
        // Marks the script-side library as loaded before the result is sent. toJs is cleared
        // afterwards, so messages from startup cannot be mistaken for the result message at index
        // 0.
        MSDKPIXInit.jsDidLoadExtJavaLib();
        toJs.clear();
        MSDKPlatform.onActivityResult(7, -1, new Intent());

        assertTrue(TestLifeCycleObserver.events.contains("onActivityResult 7 -1"));
        JSONObject msg = new JSONObject(toJs.get(0));
        assertEquals("android-lifecycle", msg.getString("module"));
        // The data carries the onActivityResult method id as a string, and the request code 7 can
        // be read back from MSDKPIXLifeCycleManager under that same id.
        int id = JSMessageDefine.LifeCycleMethod.onActivityResult.getValue();
        assertEquals(String.valueOf(id), new JSONObject(msg.getString("data")).getString("methodID"));
        assertEquals(7, MSDKPIXLifeCycleManager.getParameterLong("requestCode", id));
    }

    @Test
    public void networkChangesReachJs() throws Exception {
        controller = startGame(new Intent());
        toJs.clear();
        // The broadcast is delivered through the main looper, so the looper must be idled before
        // toJs holds the network message.
        controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityManager cm = controller.get().getSystemService(ConnectivityManager.class);
        // The data JSON is nested as an escaped string, seqID is empty, and networkType is the
        // active network's type.
        assertTrue(toJs.toString(), toJs.contains("{\"seqID\":\"\",\"module\":\"MSDKNetworkStateListener\",\"data\":\"{\\\"networkType\\\":\\\""
                + cm.getActiveNetworkInfo().getType() + "\\\"}\"}"));
    }

    @Test
    public void initCompleteIsHandedToAnObserverSetLater() throws Exception {
        // onMSDKInitComplete is private, so it is called by reflection. A real result and then a
        // null are both sent before any observer exists.
        Method complete = MSDKPlatform.class.getDeclaredMethod("onMSDKInitComplete", MSDKRet.class);
        complete.setAccessible(true);
        MSDKRet ret = new MSDKRet(0, 0);
        complete.invoke(null, ret);
        complete.invoke(null, (MSDKRet) null);
        List<MSDKRet> got = new ArrayList<>();
        // Setting the observer replays exactly one stored result, the same instance as the first
        // call. The null call therefore neither replaces it nor adds a second entry.
        MSDKPlatform.setMSDKInitObserver(got::add);
        assertEquals(1, got.size());
        assertSame(ret, got.get(0));
    }
}
