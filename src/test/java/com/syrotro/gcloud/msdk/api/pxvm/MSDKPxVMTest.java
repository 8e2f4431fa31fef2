/*
 * Checks MSDKPxVM.openUrl against the embedded engine. With the engine down, the observer gets
 * code 3 at once. After StartUp, a file page is added to the activity's content view and reported
 * with code 0, while a missing asset reports 9999, the same result ShadowMSDKPxVM records last.
 */
package com.syrotro.gcloud.msdk.api.pxvm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.pelronix.embedded.PxEmbedMgr;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import msdk.ShadowMSDKPxVM;

@RunWith(RobolectricTestRunner.class)
public class MSDKPxVMTest {
    @After
    public void tearDown() {
        MSDKPlatform.releaseActivity();
        // ShutDown is repeated until IsStartUp is false, so no engine state carries into the next
        // test.
        while (PxEmbedMgr.IsStartUp()) {
            PxEmbedMgr.ShutDown();
        }
    }

    @Test
    public void pagesOpenThroughPxEntryLiteOnlyOnARunningEngine() throws Exception {
        List<MSDKPxVMRet> got = new ArrayList<>();
        MSDKPxVM.setPxViewObserver(got::add);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.registerMSDKLifeCycle(activity);
        // Makes sure the first open meets a stopped engine.
        while (PxEmbedMgr.IsStartUp()) {
            PxEmbedMgr.ShutDown();
        }
        MSDKPxVM.openUrl("asset://page.html");
        // Read without idling, so this answer is delivered synchronously.
        assertEquals(3, got.get(0).retCode);

        PxEmbedMgr.StartUp(activity, 0, "");
        File page = File.createTempFile("page", ".html");
        Files.write(page.toPath(), "<p>notice</p>".getBytes());
        MSDKPxVM.openUrl("file://" + page.getPath());
        MSDKPxVM.openUrl("asset://no-such-page.html");
        // Advances the main looper clock by 100 ms so the delayed posts of both opens run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount());
        MSDKPxVMRet shown = got.get(1);
        assertEquals(0, shown.retCode);
        assertEquals(1511, shown.methodNameID);
        assertEquals("{\"code\":0}", shown.message);
        assertEquals(9999, got.get(2).retCode);
        assertEquals(got.get(2), ShadowMSDKPxVM.results.get(ShadowMSDKPxVM.results.size() - 1));
    }
}
