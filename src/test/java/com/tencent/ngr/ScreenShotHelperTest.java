/*
 * Checks that ScreenShotHelper, once started, calls its listener for new gallery rows that look
 * like fresh screenshots, and stops calling it after stop. Rows go in through the
 * MediaStoreProvider registered under the media authority, and every insert idles the main looper
 * so the helper's response runs before the next assertion. The listener's call count is the only
 * thing checked.
 */
package com.tencent.ngr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        ScreenShotHelper.getInstance().stop();
    }

    /** A new row in the gallery, taken at takenMs on the device's clock. */
    private void newImage(String path, long takenMs) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.DATA, path);
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, takenMs);
        row.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.nanoTime());
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewScreenshotIsReportedOnce() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        AtomicInteger shots = new AtomicInteger();
        ScreenShotHelper.getInstance().setScreenShotListener(shots::incrementAndGet);
        ScreenShotHelper.getInstance().start(context);

        newImage("/sdcard/DCIM/Camera/IMG_1.jpg", ShadowSystem.currentTimeMillis());
        // Neither a camera photo nor a screenshot taken 2500 ms ago is counted, so a row must have
        // a screenshot path and also be recent.
        newImage("/sdcard/Pictures/Screenshots/Screenshot_1.png", ShadowSystem.currentTimeMillis() - 2500);
        assertEquals(0, shots.get());
        newImage("/sdcard/Pictures/Screenshots/Screenshot_2.png", ShadowSystem.currentTimeMillis());
        assertEquals(1, shots.get());
        // The same path again right away is not counted a second time.
        newImage("/sdcard/Pictures/Screenshots/Screenshot_2.png", ShadowSystem.currentTimeMillis());
        assertEquals(1, shots.get());
        // After three simulated seconds the same path counts again, so a repeat is only suppressed
        // within a window of at most three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        newImage("/sdcard/Pictures/Screenshots/Screenshot_2.png", ShadowSystem.currentTimeMillis());
        assertEquals(2, shots.get());

        // After stop, even a fresh screenshot no longer reaches the listener.
        ScreenShotHelper.getInstance().stop();
        newImage("/sdcard/Pictures/Screenshots/Screenshot_3.png", ShadowSystem.currentTimeMillis());
        assertEquals(2, shots.get());
    }
}
