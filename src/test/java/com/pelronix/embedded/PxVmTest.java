/*
 * Tests the script VM wrapper. setUp clears recorded native calls, starts the manager, attaches a
 * listener that logs callbacks to events, and calls Init so the VM has an id. One test runs a
 * file, exchanges synchronous and posted messages, then destroys the VM and checks that later
 * calls fail. The other drives native callbacks by VM id and checks that they stop reaching the
 * listener after Destroy.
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pelronix.ShadowPxEmbedNative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PxVmTest {
    private final List<String> events = new ArrayList<>();
    /**
     * JUnit builds a new instance per test, so each test gets its own VM.
     */
    private final PxVm vm = new PxVm();

    @Before
    public void setUp() {
        ShadowPxEmbedNative.reset();
        PxEmbedMgr.StartUp(Robolectric.buildActivity(Activity.class).setup().get(), 0, "");
        vm.SetPxVmListener(new IPxVmListener() {
            // Returns 5 and replies OnOpened(8, 9, true). For request 4, the test expects 5 back
            // and the recorded call nativeVmExternOpened(4,8,9).
            public int OnExternalOpen(String url, String name, String features, boolean replace, IPxExternOpenListener l) {
                events.add("open " + url);
                l.OnOpened(8, 9, true);
                return 5;
            }
            public void OnExternalClose() { events.add("close"); }
            public void OnLoadComplete(String url, int code) { events.add("load " + url + " " + code); }
            public void OnInternalError(int code, String msg) { events.add("error " + code); }
            public void OnMessage(String msg) { events.add("message " + msg); }
            public void OnDestroy() { events.add("destroy"); }
        });
        vm.Init(false, -1);
    }

    @After
    public void tearDown() {
        while (PxEmbedMgr.IsStartUp()) {
            PxEmbedMgr.ShutDown();
        }
    }

    @Test
    public void vmRunsAFileAnswersMessagesAndIsDestroyed() {
        assertTrue(vm.VmId() > 0);
        // DoFile returns 0, and load complete is already the first event without idling.
        assertEquals(0, vm.DoFile("asset://metaJs/applet_loader_entrance", -1));
        assertEquals("load asset://metaJs/applet_loader_entrance 0", events.get(0));
        // SendMessage answers synchronously with the same text. The PostMessage reply appears only
        // after the looper is idled for 40 ms.
        assertEquals("ping", vm.SendMessage("ping", 100));
        assertEquals(0, vm.PostMessage("note"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertTrue(events.contains("message note"));

        // Destroy sets the id to 0 and reports destroy at once. After that, DoFile gives -1 and
        // SendMessage gives "".
        assertEquals(0, vm.Destroy(-1));
        assertEquals(0, vm.VmId());
        assertTrue(events.contains("destroy"));
        assertEquals(-1, vm.DoFile("asset://metaJs/applet_loader_entrance", -1));
        assertEquals("", vm.SendMessage("ping", 100));
    }

    @Test
    public void vmEventsReachTheListenerUntilItIsDestroyed() throws Exception {
        int id = vm.VmId();
        PxEmbedNative.CallJavaVmOnMessage(id, "x");
        assertEquals(5, PxEmbedNative.CallJavaVmOnExternalOpen(id, 4, "asset://b.js", "b", "", false));
        assertEquals("[message x, open asset://b.js]", events.toString());
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeVmExternOpened(4,8,9)"));

        vm.Destroy(-1);
        events.clear();
        PxEmbedNative.CallJavaVmOnMessage(id, "y");
        // After Destroy, an external open for the old id returns 0 and the listener is not called.
        assertEquals(0, PxEmbedNative.CallJavaVmOnExternalOpen(id, 5, "asset://c.js", "c", "", false));
        assertTrue(events.isEmpty());
    }
}
