package com.tencent.map.geolocation;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Tencent location SDK's manager. A single fresh location is asked of Android's
 * LocationManager (GPS first when the request says so) and, at the admin-area level, its province
 * (admin area), city (locality), district (sub-locality) and division code (the address extra
 * "adcode") are looked up with Android's Geocoder. Requests are refused without the user's privacy
 * consent, without a key, and without location permission or an enabled provider.
 */
public class TencentLocationManager {
    public static final int ERROR_OK = 0;
    public static final int ERROR_NO_PROVIDER = 1;
    public static final int ERROR_BAD_KEY = 2;
    public static final int ERROR_NO_PRIVACY_CONSENT = 3;
    public static final int ERROR_ADMIN_AREA = 4;

    private static boolean userAgreePrivacy;
    private static TencentLocationManager instance;

    private final Context context;
    private final Geocoder geocoder;

    private TencentLocationManager(Context context) {
        this.context = context;
        this.geocoder = new Geocoder(context, Locale.CHINA);
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new TencentLocationManager(context);
        }
        return instance;
    }

    public static void setUserAgreePrivacy(boolean agree) {
        userAgreePrivacy = agree;
    }

    public static boolean getUserAgreePrivacy() {
        return userAgreePrivacy;
    }

    /** Returns ERROR_OK when the request is under way; the listener is then called on looper. */
    public int requestSingleFreshLocation(final TencentLocationRequest request,
                                          final TencentLocationListener listener, Looper looper) {
        if (!userAgreePrivacy) {
            return ERROR_NO_PRIVACY_CONSENT;
        }
        String key = TencentLocationManagerOptions.key;
        if (key == null || key.isEmpty()) {
            return ERROR_BAD_KEY;
        }
        final LocationManager locationManager = context.getSystemService(LocationManager.class);
        String provider = request.gpsFirst && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        boolean permitted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED;
        if (!permitted || !locationManager.isProviderEnabled(provider)) {
            return ERROR_NO_PROVIDER;
        }
        locationManager.requestLocationUpdates(provider, 0L, 0f, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                locationManager.removeUpdates(this);
                deliver(location, request, listener);
            }
        }, looper);
        return ERROR_OK;
    }

    private void deliver(Location location, TencentLocationRequest request, TencentLocationListener listener) {
        Address address = null;
        if (request.requestLevel >= TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA) {
            try {
                List<Address> found = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                address = found == null || found.isEmpty() ? null : found.get(0);
            } catch (IOException e) {
                address = null;
            }
            if (address == null) {
                listener.onLocationChanged(null, ERROR_ADMIN_AREA, "admin area not found");
                return;
            }
        }
        listener.onLocationChanged(new Fix(location, address), ERROR_OK, "OK");
    }

    private static class Fix implements TencentLocation {
        private final Location location;
        private final Address address;

        Fix(Location location, Address address) {
            this.location = location;
            this.address = address;
        }

        public double getLatitude() {
            return location.getLatitude();
        }

        public double getLongitude() {
            return location.getLongitude();
        }

        public double getAltitude() {
            return location.getAltitude();
        }

        public String getProvince() {
            return address == null ? null : address.getAdminArea();
        }

        public String getCity() {
            return address == null ? null : address.getLocality();
        }

        public String getDistrict() {
            return address == null ? null : address.getSubLocality();
        }

        public String getadCode() {
            return address == null || address.getExtras() == null ? null : address.getExtras().getString("adcode");
        }
    }
}
