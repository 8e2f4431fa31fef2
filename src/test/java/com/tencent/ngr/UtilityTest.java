/*
 * Exercises Utility's device helpers against Robolectric's system services: saving image bytes to
 * the gallery, reading the SDK level and free storage, and finding and launching another installed
 * app. The gallery test reads back the row that MediaStoreProvider received, including the file
 * path in DATA, so the saved file can be compared byte for byte with the input.
 */
package com.tencent.ngr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.file.Files;
import java.nio.file.Paths;

import media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void imageBytesLandInTheGalleryUnderDcim() throws Exception {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // A short array framed by JPEG start and end markers; it is only compared back, never
        // decoded.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // Passes width 64 and the folder /Shots; the row records that width and the relative path
        // DCIM/Shots.
        assertTrue(Utility.SaveImageToDCIM(jpeg, 64, 32, "a.jpg", "/Shots", activity));
        ContentValues row = media.rows.get(0);
        assertEquals("DCIM/Shots", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("a.jpg", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/jpeg", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(64, (int) row.getAsInteger(MediaStore.Images.Media.WIDTH));
        // The file at the row's DATA path holds exactly the bytes that were passed in.
        assertArrayEquals(jpeg, Files.readAllBytes(Paths.get(row.getAsString(MediaStore.Images.Media.DATA))));
    }

    @Test
    public void deviceFactsComeFromTheSystem() {
        // Expects the SDK level this Robolectric run simulates, 35.
        assertEquals(35, Utility.GetAndroidSDKVersion());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2_000_000, 1_000_000, 1_000_000);
        // Registers 2,000,000 blocks with 1,000,000 free and 1,000,000 available; the expected
        // size is the available blocks times ShadowStatFs.BLOCK_SIZE, divided by 1024 twice with
        // integer division.
        assertEquals(1_000_000L * ShadowStatFs.BLOCK_SIZE / 1024 / 1024, Utility.GetSdCardStorageSizeMB());
    }

    @Test
    public void anInstalledAppIsFoundAndLaunched() {
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = main.getPackageName();
        // The package, its Main activity and a MAIN/LAUNCHER filter are registered, so the package
        // manager can resolve a launcher activity for the package.
        shadowOf(activity.getPackageManager()).installPackage(info);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);

        assertTrue(Utility.IsAppInstalled(activity, "com.example.other"));
        assertTrue(Utility.OpenApp(activity, "com.example.other"));
        // OpenApp started the registered Main component.
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        // An empty package name and an unregistered name both count as not installed, and opening
        // the missing one returns false.
        assertFalse(Utility.IsAppInstalled(activity, ""));
        assertFalse(Utility.IsAppInstalled(activity, "com.example.missing"));
        assertFalse(Utility.OpenApp(activity, "com.example.missing"));
    }
}
