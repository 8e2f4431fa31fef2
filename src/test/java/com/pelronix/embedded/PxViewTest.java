/*
 * Runs the page view under Robolectric. Each test clears the recorded native calls, starts the
 * embedding manager on a fresh Activity and writes a one-line HTML page to a temporary folder; the
 * views load that page by its file URL. Listener callbacks are appended to the shared events list
 * as short strings. Tests assert on the order and text of those strings and on the exact call
 * strings in ShadowPxEmbedNative.calls. Work posted to the main looper runs only when idle()
 * advances it, so several assertions sit on either side of an idle() call.
 */
package com.pelronix.embedded;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelronix.embedded.Native.PxEmbedNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pelronix.ShadowPxEmbedNative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PxViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    /**
     * Value that OnEventConfirm hands back; a test sets it to true and then to null, and expects
     * CallJavaViewOnConfirm to give true and then false.
     */
    private Boolean confirm;
    private Activity activity;
    private String page;

    /**
     * Logs each callback as text in events. OnExternalOpen answers at once with OnOpened(5, 9,
     * true). For request 4, the test then expects the recorded native call
     * nativeViewExternOpened(4,5,9).
     */
    private final IPxViewListener listener = new IPxViewListener() {
        public void OnExternalOpen(String url, String name, String features, boolean replace, IPxExternOpenListener l) {
            events.add("open " + url);
            l.OnOpened(5, 9, true);
        }
        public void OnExternalClose() { events.add("close"); }
        public void OnViewLoaded(int code, String msg) { events.add("viewLoaded " + code + " " + msg); }
        public void OnViewDestroy() { events.add("destroy"); }
        public void OnLoadComplete(String url, int code) { events.add("load " + code); }
        public void OnEventTransform(EPxTransformType type, int x, int y) { events.add("transform " + x + " " + y); }
        public Boolean OnEventConfirm(String msg) { return confirm; }
        // Appends "!" so the test can tell the listener's answer ("q!") from the text passed in.
        public String OnEventPrompt(String text, String msg) { return text + "!"; }
        public void OnSetWindowPass(boolean pass) { events.add("pass " + pass); }
        public void OnSetWindowPriority(int priority) { events.add("priority " + priority); }
        public void OnInternalError(int code, String msg) { events.add("error " + code); }
        public void OnMessage(String msg) { events.add("message " + msg); }
    };

    @Before
    public void setUp() throws Exception {
        ShadowPxEmbedNative.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager is started before any view exists; aViewMadeBeforeTheEngineStartsHasNoPage
        // calls ShutDown first to undo this.
        PxEmbedMgr.StartUp(activity, 0, "");
        File file = folder.newFile("page.html");
        Files.write(file.toPath(), "<div>page</div>".getBytes());
        // The same URL is used for LoadUrl and to build the expected nativeViewLoadUrl strings, so
        // the two must match character for character.
        page = "file://" + file.getPath();
    }

    @After
    public void tearDown() {
        // ShutDown is repeated until IsStartUp turns false, so no test leaves the manager running
        // for the next.
        while (PxEmbedMgr.IsStartUp()) {
            PxEmbedMgr.ShutDown();
        }
    }

    private static void idle() {
        // Runs main-looper tasks due within 20 ms; load-complete, destroy and posted-message
        // callbacks arrive only then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * LoadUrl is called before the view is attached; the first test shows the URL is held then and
     * loaded once the view is attached.
     */
    private PxView attachedView() {
        PxView view = new PxView(activity);
        view.InitPxView(true, false);
        view.SetPxViewListener(listener);
        view.LoadUrl(page);
        activity.setContentView(view);
        idle();
        return view;
    }

    @Test
    public void pageViewLoadsItsUrlOnceAttachedAndIsDestroyedWhenRemoved() {
        PxView view = new PxView(activity);
        // Before InitPxView, LoadUrl refuses with -1.
        assertEquals(-1, view.LoadUrl(page));
        view.InitPxView(true, false);
        view.SetPxViewListener(listener);
        // After init but before attach, LoadUrl returns 1 and the view still has no native id (0).
        assertEquals(1, view.LoadUrl(page));
        assertEquals(0, view.GetPxViewId());

        // Attaching gives the view a positive id and sends the held URL. viewLoaded arrives during
        // attach, but load complete arrives only after idle().
        activity.setContentView(view);
        int id = view.GetPxViewId();
        assertTrue(id > 0);
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeViewLoadUrl(" + id + "," + page + ")"));
        assertEquals("viewLoaded 0 success", events.get(0));
        idle();
        assertEquals("load 0", events.get(1));

        // Close returns 0. The native destroy is checked after the view is removed from its
        // parent, and the id then reads 0.
        assertEquals(0, view.Close());
        ((ViewGroup) view.getParent()).removeView(view);
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeViewDestroy(" + id + ")"));
        assertEquals(0, view.GetPxViewId());
    }

    @Test
    public void aViewMadeBeforeTheEngineStartsHasNoPage() {
        // With the manager stopped, the attached view gets no id. Its events come as "load -2"
        // before "viewLoaded", and LoadUrl, PostMessage and SendMessage then give -1, -1 and "".
        PxEmbedMgr.ShutDown();
        PxView view = attachedView();
        assertEquals(0, view.GetPxViewId());
        assertEquals(List.of("load -2", "viewLoaded 0 success"), events);
        assertEquals(-1, view.LoadUrl(page));
        assertEquals(-1, view.PostMessage("m"));
        assertEquals("", view.SendMessage("q"));
    }

    @Test
    public void overlayViewIsPlacedOnTheContentAndReplacedOrDeleted() {
        // The second create call leaves a single child after idle, with the second call's values:
        // width 100, height 50, left margin 30, top margin 40.
        PxEmbedMgr.MainThreadCreatePxViewToMainUI(activity, 10, 20, 300, 200, true, false, page);
        PxEmbedMgr.MainThreadCreatePxViewToMainUI(activity, 30, 40, 100, 50, true, false, page);
        idle();
        FrameLayout content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        PxView view = (PxView) content.getChildAt(0);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertEquals(100, params.width);
        assertEquals(50, params.height);
        assertEquals(30, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeViewLoadUrl(" + view.GetPxViewId() + "," + page + ")"));

        // The delete call takes effect only after the looper runs, leaving the content empty.
        PxEmbedMgr.MainThreadDeletePxViewToMainUI(activity);
        idle();
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void pageEventsReachTheViewListener() throws Exception {
        // Each native callback is addressed by view id; the id + 100 message is dropped without
        // reaching the listener.
        int id = attachedView().GetPxViewId();
        events.clear();
        PxEmbedNative.CallJavaViewOnMessage(id, "hi");
        PxEmbedNative.CallJavaViewOnExternalOpen(id, 4, "asset://next.html", "next", "", false);
        PxEmbedNative.CallJavaViewOnTransFromEvent(id, 1, 3, 4);
        PxEmbedNative.CallJavaViewSetWindowPass(id, true);
        PxEmbedNative.CallJavaViewOnMessage(id + 100, "lost");
        assertEquals(List.of("message hi", "open asset://next.html", "transform 3 4", "pass true"), events);
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeViewExternOpened(4,5,9)"));

        // OnDestroy is delivered through the looper: absent right after the call and present after
        // idle().
        PxEmbedNative.CallJavaViewOnDestroy(id);
        assertFalse(events.contains("destroy"));
        idle();
        assertTrue(events.contains("destroy"));

        // Prompt and confirm are answered synchronously with the listener's return value.
        assertEquals("q!", PxEmbedNative.CallJavaViewOnPrompt(id, "q", "?"));
        confirm = true;
        assertTrue(PxEmbedNative.CallJavaViewOnConfirm(id, "sure?"));
        confirm = null;
        assertFalse(PxEmbedNative.CallJavaViewOnConfirm(id, "sure?"));
    }

    @Test
    public void messagesFromJavaReachThePage() {
        PxView view = attachedView();
        int id = view.GetPxViewId();
        events.clear();
        // The recorded call carries the view id twice because no target id was given. After idle,
        // the same text comes back through OnMessage.
        assertEquals(0, view.PostMessage("m"));
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeViewPostMessage(" + id + ",m," + id + ")"));
        idle();
        assertEquals(List.of("message m"), events);
        assertEquals("q", view.SendMessage("q"));
        // A target id that names no view makes PostMessage return -1.
        assertEquals(-1, view.PostMessage("m", id + 100));
    }

    @Test
    public void touchesReachThePageAsMouseOrTouchEvents() {
        PxView view = attachedView();
        int id = view.GetPxViewId();
        // Touches go to the view's first child, which forwards them to native.
        View page = view.getChildAt(0);
        // In the default mode, down and up become nativeViewMouseEvent calls that differ only in
        // the final flag, true then false.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeViewMouseEvent(" + id + ",10,20,0,0,1,true)"));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeViewMouseEvent(" + id + ",10,20,0,0,1,false)"));

        // SetTouchType(true) switches forwarding to nativeViewTouchEvent.
        assertTrue(view.SetTouchType(true));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 7, 8, 0));
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeViewTouchEvent(" + id + ",7,8,0,1)"));
    }

    @Test
    public void aSecondFingerLiftingEndsItsTouch() {
        PxView view = attachedView();
        int id = view.GetPxViewId();
        assertTrue(view.SetTouchType(true));
        // Two pointers: the second has id 1 and sits at (30,40). The POINTER_UP action carries
        // index 1 in its pointer-index bits, and the expected touch event uses that finger's
        // coordinates rather than the first finger's (0,0).
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[1].x = 30;
        at[1].y = 40;
        view.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeViewTouchEvent(" + id + ",30,40,1,3)"));
    }
}
