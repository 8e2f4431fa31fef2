/*
 * Checks PermissionService's static calls against a plain Activity passed in through SetActivity:
 * the request it issues, the results it forwards, the status codes it computes and the settings
 * screen it opens. setUp clears ShadowPermissionService's recorded results and sets the cached
 * _sharedPreferences field to null, so each test starts without a stored flag from an earlier one.
 */
package com.tencent.ngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import small.ShadowPermissionService;

@RunWith(RobolectricTestRunner.class)
public class PermissionServiceTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private Activity activity;

    @Before
    public void setUp() {
        ShadowPermissionService.reset();
        ReflectionHelpers.setStaticField(PermissionService.class, "_sharedPreferences", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionService.SetActivity(activity);
    }

    @Test
    public void aRequestedPermissionsResultReachesTheEngine() {
        PermissionService.RequestPermission(CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Requests go out under request code 7155, and results under any other code are ignored,
        // as the call with code 1 below shows.
        assertEquals(7155, request.requestCode);
        assertEquals(CAMERA, request.requestedPermissions[0]);
        PermissionService.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{0});
        assertTrue(ShadowPermissionService.results.isEmpty());
        // A result under the matching code is forwarded as the text permission=result, here
        // CAMERA=-1 for a denial.
        PermissionService.onRequestPermissionsResult(7155, new String[]{CAMERA}, new int[]{-1});
        assertEquals(Collections.singletonList(CAMERA + "=-1"), ShadowPermissionService.results);
    }

    @Test
    public void statusFollowsGrantRationaleAndTheStoredFlag() {
        assertFalse(PermissionService.CheckPermission(CAMERA));
        // Denied with no rationale gives 3 before any rationale has been seen; a rationale gives
        // 0; the same denied, no-rationale state afterwards gives 2, so the stored flag separates
        // 3 from 2; granted gives 1.
        assertEquals(3, PermissionService.CheckPermissionStatus(CAMERA));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertEquals(0, PermissionService.CheckPermissionStatus(CAMERA));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        assertEquals(2, PermissionService.CheckPermissionStatus(CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionService.CheckPermission(CAMERA));
        assertEquals(1, PermissionService.CheckPermissionStatus(CAMERA));
    }

    @Test
    public void settingsOpenOnTheAppsDetails() {
        // Expected to start the app-details settings screen for this package, with the action
        // ACTION_APPLICATION_DETAILS_SETTINGS and the data package:<name>.
        PermissionService.OpenPermissionSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }
}
