/*
 * Checks that CommonsShare posts a toast to the main looper when called from another thread, and
 * shows a toast at once when called on the main thread.
 */
package com.tencent.ngr.Common.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommonsShareTest {
    @Test
    public void aToastFromAnyThreadShowsOnTheMainThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Thread worker = new Thread(() -> CommonsShare.ToastText(activity, "hi"));
        worker.start();
        worker.join();
        // The worker has finished, but its toast waits in the main looper's queue until the looper
        // is idled.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());

        // Called on the main thread, this toast is there without idling; its text joins object,
        // method and parameter as obj:o,method:m,param:p.
        CommonsShare.AppSendMessage(activity, "o", "m", "p");
        assertEquals("obj:o,method:m,param:p", ShadowToast.getTextOfLatestToast());
    }
}
