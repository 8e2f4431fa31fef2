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

import java.util.ArrayList;
import java.util.List;

import msdk.ShadowMSDKPxVM;

@RunWith(RobolectricTestRunner.class)
public class MSDKPxVMTest {
    @After
    public void tearDown() {
        MSDKPlatform.releaseActivity();
    }

    @Test
    public void pagesOpenThroughPxEntryLiteOnlyOnARunningEngine() {
        List<MSDKPxVMRet> got = new ArrayList<>();
        MSDKPxVM.setPxViewObserver(got::add);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.registerMSDKLifeCycle(activity);
        while (PxEmbedMgr.IsStartUp()) {
            PxEmbedMgr.ShutDown();
        }
        MSDKPxVM.openUrl("asset://page.html");
        assertEquals(3, got.get(0).retCode);

        PxEmbedMgr.StartUp(activity, 0, "");
        MSDKPxVM.openUrl("asset://page.html");
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        MSDKPxVMRet ret = got.get(got.size() - 1);
        assertEquals(0, ret.retCode);
        assertEquals(1511, ret.methodNameID);
        assertEquals("{\"code\":0}", ret.message);
        assertEquals(ret, ShadowMSDKPxVM.results.get(ShadowMSDKPxVM.results.size() - 1));
    }
}
