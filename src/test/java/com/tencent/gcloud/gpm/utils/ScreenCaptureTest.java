/*
 * Checks that ScreenCapture grabs the next frame of a SurfaceView on screen and hands it to native
 * code as JPEG bytes, which ShadowGPMNativeHelper keeps in screenCapture.
 */
package com.tencent.gcloud.gpm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import gpm.ShadowGPMNativeHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCaptureTest {
    @Test
    public void nextFrameOfTheSurfaceReachesNativeAsJpeg() throws Exception {
        ShadowGPMNativeHelper.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new SurfaceView(activity), new FrameLayout.LayoutParams(100, 100));
        // Runs pending main-thread work so the view gets laid out before the capture is asked for.
        shadowOf(Looper.getMainLooper()).idle();
        ScreenCapture.captureNextFrame(80, 2);
        // Advances the main looper and real time together for up to 200 rounds, so that work on
        // the looper and on other threads can both finish.
        for (int i = 0; i < 200 && ShadowGPMNativeHelper.screenCapture == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        byte[] jpeg = ShadowGPMNativeHelper.screenCapture;
        assertNotNull(jpeg);
        // Every JPEG stream starts with the bytes FF D8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }
}
