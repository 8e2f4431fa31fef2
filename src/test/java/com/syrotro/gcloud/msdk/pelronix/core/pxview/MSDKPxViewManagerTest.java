/*
 * Checks that MSDKPxViewManager creates, adds, moves, resizes, hides and removes views on the
 * activity given to it, reporting each step to a listener. recorder builds a dynamic-proxy
 * implementation of any callback interface and appends each call to the shared results list.
 * JSMSDKPxViewTest uses the same recorder.
 */
package com.syrotro.gcloud.msdk.pelronix.core.pxview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pelronix.embedded.PxEmbedMgr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MSDKPxViewManagerTest {
    /**
     * This list is static and shared with JSMSDKPxViewTest, and each test clears it before use.
     */
    static final List<String> results = new ArrayList<>();

    /** Records every callback as "method id code". */
    static <T> T recorder(Class<T> type) {
        InvocationHandler handler = (proxy, method, args) -> {
            // Assumes every recorded method has at least three arguments, with the view id second
            // and the result code third. For example, onSetSize for view 999 with code 11 records
            // "onSetSize 999 11".
            results.add(method.getName() + " " + args[1] + " " + args[2]);
            // null is returned for every call, which suits callbacks that return nothing.
            return null;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler));
    }

    @After
    public void tearDown() {
        while (PxEmbedMgr.IsStartUp()) {
            PxEmbedMgr.ShutDown();
        }
    }

    @Test
    public void nativeSideViewsAreAddedMovedAndRemovedOnTheGameActivity() {
        results.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPxViewManager manager = MSDKPxViewManager.getInstance();
        manager.setListener(recorder(MSDKPxViewCallback.class));
        MSDKPxViewManager.setActivity(activity);
        // addView is posted to the main looper, so the looper must be idled before the new view is
        // the content's last child.
        int id = manager.createView("s");
        manager.addView("s", id);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View view = content.getChildAt(content.getChildCount() - 1);
        // setPosition, setSize and setVisibility take effect without idling, because the asserts
        // right after read the view directly.
        manager.setPosition("s", id, 10, 20);
        manager.setSize("s", id, 300, 200);
        manager.setVisibility("s", id, false);
        assertEquals(10f, view.getX(), 0);
        assertEquals(200, view.getLayoutParams().height);
        assertFalse(manager.isVisible("s", id));
        // Adding an already-added view gives code 11. remove detaches the view at once, and
        // resizing after remove or resizing the unknown id 999 also gives code 11.
        manager.addView("s", id);
        manager.remove("s", id);
        assertTrue(view.getParent() == null);
        manager.setSize("s", id, 1, 1);
        manager.setSize("s", 999, 1, 1);

        assertTrue(results.toString(), results.contains("onViewAdded " + id + " 0"));
        assertTrue(results.contains("onSetPosition " + id + " 0"));
        assertTrue(results.contains("onSetSize " + id + " 0"));
        assertTrue(results.contains("onSetVisibility " + id + " 0"));
        assertTrue(results.contains("onViewAdded " + id + " 11"));
        assertTrue(results.contains("onSetSize " + id + " 11"));
        assertTrue(results.contains("onSetSize 999 11"));
    }
}
