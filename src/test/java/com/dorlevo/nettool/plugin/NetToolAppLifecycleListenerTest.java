/*
 * Robolectric test that calls each lifecycle callback of the listener once and checks, through the
 * shadow's recorded calls, which ones reach the engine and in what order.
 */
package com.dorlevo.nettool.plugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import nettool.ShadowNetToolAppLifecycleListener;

@RunWith(RobolectricTestRunner.class)
public class NetToolAppLifecycleListenerTest {
    @Test
    public void createPauseResumeDestroyReachTheEngine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetToolAppLifecycleListener listener = new NetToolAppLifecycleListener();
        // The cast selects the Bundle overload of onCreate.
        listener.onCreate((android.os.Bundle) null);
        listener.onCreate(activity, null);
        listener.onStart();
        listener.onPause();
        listener.onResume();
        listener.onStop();
        listener.onDestroy();
        listener.onCreate(activity);
        // Eight calls are made but five are expected. onStart and onStop do not appear, and only
        // one of the first two onCreate overloads records a create.
        assertEquals(Arrays.asList("create", "pause", "resume", "destroy", "create"),
                ShadowNetToolAppLifecycleListener.calls);
    }
}
