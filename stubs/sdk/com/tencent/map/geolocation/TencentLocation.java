package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's fix: position and, at the admin-area request level, the
 * province, city, district and administrative division code.
 */
public interface TencentLocation {
    double getLatitude();

    double getLongitude();

    double getAltitude();

    String getProvince();

    String getCity();

    String getDistrict();

    String getadCode();
}
