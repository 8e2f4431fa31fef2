/*
 * Checks JSMSDKPxView, the script-side view wrapper. Results are read only after the main looper
 * is idled, go to a JSMSDKPxViewCallback recorder shared with MSDKPxViewManagerTest, and views
 * land in the content of whichever activity is set. tearDown calls ShutDown for as long as
 * PxEmbedMgr reports it is started, so no started engine leaks into the next test.
 */
package com.syrotro.gcloud.msdk.pelronix.core.pxview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pelronix.embedded.PxEmbedMgr;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSMSDKPxViewTest {
    @After
    public void tearDown() {
        while (PxEmbedMgr.IsStartUp()) {
            PxEmbedMgr.ShutDown();
        }
    }

    @Test
    public void scriptViewsAreBuiltOnTheUiThreadOnlyWithAnActivity() {
        MSDKPxViewManagerTest.results.clear();
        // With both the platform activity and the view activity cleared, creating a view still
        // reports onViewCreated, but with code -1 instead of 0.
        MSDKPlatform.releaseActivity();
        JSMSDKPxView.setActivity(null);
        JSMSDKPxViewCallback callback = MSDKPxViewManagerTest.recorder(JSMSDKPxViewCallback.class);
        new JSMSDKPxView("s", 1, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onViewCreated 1 -1", MSDKPxViewManagerTest.results.get(0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // setActivity gives later views an activity whose content layout receives the added view.
        JSMSDKPxView.setActivity(activity);
        JSMSDKPxView view = new JSMSDKPxView("s", 2, callback);
        view.addView();
        view.setPosition(5, 6);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View added = content.getChildAt(content.getChildCount() - 1);
        // The y passed to setPosition becomes the view's Y, so 6 gives 6f.
        assertEquals(6f, added.getY(), 0);
        // remove is also carried out on the main looper; after idling, the content has no
        // children.
        view.remove();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, content.getChildCount());
        assertTrue(MSDKPxViewManagerTest.results.toString(), MSDKPxViewManagerTest.results.contains("onViewCreated 2 0"));
        assertTrue(MSDKPxViewManagerTest.results.contains("onSetPosition 2 0"));
    }

    @Test
    public void aCallThatArrivesAfterRemoveEndsQuietly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Here the activity comes from MSDKPlatform.setActivityCur rather than
        // JSMSDKPxView.setActivity. The finally block clears it so later tests start without it.
        MSDKPlatform.setActivityCur(activity);
        try {
            JSMSDKPxView view = new JSMSDKPxView("s", 3, MSDKPxViewManagerTest.recorder(JSMSDKPxViewCallback.class));
            // add, remove and setPosition are queued in that order, so setPosition acts on a
            // removed view. The test expects no child left and no exception.
            view.addView();
            view.remove();
            view.setPosition(1, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        } finally {
            MSDKPlatform.setActivityCur(null);
        }
    }
}
