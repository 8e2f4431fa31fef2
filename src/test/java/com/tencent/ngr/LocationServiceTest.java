/*
 * Drives LocationService from a Robolectric GameActivity and checks what it reports through
 * ShadowLocationService: a location map with coordinates and administrative area on success, or an
 * int pair in failures otherwise. Each test first sets up its conditions (permission, privacy
 * consent, activity), then calls queryLocation, and only afterwards delivers a GPS fix and
 * geocoder answer through deviceAtDongcheng. setUp clears the shadow's lists and the
 * LocationService singleton, so every test's report sits at index 0 and none leaks into the next.
 */
package com.tencent.ngr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.tencent.map.geolocation.TencentLocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import small.ShadowLocationService;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private GameActivity game;

    @Before
    public void setUp() {
        // Empties the recorded locations and failures; the tests read index 0, which would
        // otherwise hold an earlier test's report.
        ShadowLocationService.reset();
        // Drops the cached LocationService instance so each test builds a new one against its own
        // activity.
        ReflectionHelpers.setStaticField(LocationService.class, "instance", null);
        // The player has agreed to the privacy policy.
        LocationService.setUserAgreePrivacy(true);
        // Builds and resumes the GameActivity whose application gets the permissions and whose
        // LocationManager receives the simulated fix.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** The device's part: a GPS fix at Beijing's Dongcheng district, and its address. */
    private void deviceAtDongcheng(boolean addressKnown) {
        // Reads the geocoder that TencentLocationManager holds, so its Robolectric shadow can be
        // told which addresses to return.
        Geocoder geocoder = ReflectionHelpers.getField(TencentLocationManager.getInstance(game), "geocoder");
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        address.setSubLocality("东城区");
        Bundle extras = new Bundle();
        // The adcode travels in the address extras; the success test expects it back under the key
        // adcode.
        extras.putString("adcode", "110101");
        address.setExtras(extras);
        // With addressKnown false the geocoder returns an empty list, which
        // anUnknownAddressFailsInTheCallback expects to end as the failure {3, ERROR_ADMIN_AREA}.
        shadowOf(geocoder).setFromLocation(addressKnown ? Collections.singletonList(address) : Collections.emptyList());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setAltitude(50);
        // Feeds the fix through the shadowed LocationManager; altitude 50 comes back as the string
        // 50.0, the double's text form.
        shadowOf(game.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Runs the main looper's pending work so the location callback and its report happen
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneFreshFixReachesTheEngineWithItsAdminArea() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HashMap<String, String> config = new HashMap<>();
        config.put("apiKey", "test-key");
        LocationService.InitConfig(config);
        // The query is made before deviceAtDongcheng delivers the fix, so the reported values come
        // from that fix.
        LocationService.queryLocation();
        deviceAtDongcheng(true);
        HashMap<String, String> loc = ShadowLocationService.locations.get(0);
        assertEquals("39.9", loc.get("latitude"));
        assertEquals("116.4", loc.get("longitude"));
        assertEquals("50.0", loc.get("altitude"));
        assertEquals("北京市", loc.get("province"));
        assertEquals("北京市", loc.get("city"));
        assertEquals("东城区", loc.get("district"));
        assertEquals("110101", loc.get("adcode"));
        assertTrue(LocationService.getUserAgreePrivacy());
        assertTrue(ShadowLocationService.failures.isEmpty());
    }

    @Test
    public void withoutPrivacyConsentNoLocationIsTaken() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Overrides the consent given in setUp; even with permission granted and a fix delivered,
        // no location is recorded and the failure is {-1, -1}.
        LocationService.setUserAgreePrivacy(false);
        LocationService.queryLocation();
        deviceAtDongcheng(true);
        assertTrue(ShadowLocationService.locations.isEmpty());
        assertArrayEquals(new int[]{-1, -1}, ShadowLocationService.failures.get(0));
        assertFalse(LocationService.getUserAgreePrivacy());
    }

    @Test
    public void anUnknownAddressFailsInTheCallback() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationService.queryLocation();
        deviceAtDongcheng(false);
        assertArrayEquals(new int[]{3, TencentLocationManager.ERROR_ADMIN_AREA}, ShadowLocationService.failures.get(0));
    }

    @Test
    public void withoutLocationPermissionTheRequestIsRefused() {
        // No permission is granted, and the failure {ERROR_NO_PROVIDER, -1} is already recorded
        // without idling the looper or delivering a fix.
        LocationService.queryLocation();
        assertArrayEquals(new int[]{TencentLocationManager.ERROR_NO_PROVIDER, -1}, ShadowLocationService.failures.get(0));
    }

    @Test
    public void withoutAGameActivityThereIsNoManager() {
        // With the static activity reference cleared the query fails with {-1, -1}, the same pair
        // that missing consent gives.
        ReflectionHelpers.setStaticField(GameActivity.class, "_activity", null);
        LocationService.queryLocation();
        assertArrayEquals(new int[]{-1, -1}, ShadowLocationService.failures.get(0));
    }
}
