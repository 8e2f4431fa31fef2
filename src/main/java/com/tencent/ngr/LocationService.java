/*
 * Wraps a location SDK in a lazily created singleton that native game code drives through static
 * entry points: InitConfig stores an API key, setUserAgreePrivacy records consent, and
 * queryLocation starts a single fresh location request. The SDK manager is built only once
 * GameActivity exists and consent has been given. Until then a query fails at once with a negative
 * code, which is reported through native onFailed. Answers arrive on the main looper in
 * onLocationChanged, which either flattens coordinates and region names into a string map for
 * native onLocationRsp or reports error type 3 with the SDK's error code.
 */
package com.tencent.ngr;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.epicgames.ue4.GameActivity;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationManagerOptions;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.util.HashMap;

public class LocationService implements TencentLocationListener {
	private static final String logTag = "TencentLBS";

	private static LocationService instance = null;

	private TencentLocationManager locationManager;
	private GameActivity savedGameActivity;

	/**
	 * Used as the SDK key when the manager is first created, and replaced only when InitParam
	 * receives a non-empty "apiKey".
	 */
	private String appKey = "YOUR_TENCENT_LBS_KEY";

	public LocationService() {
	}

	public static LocationService getInstance() {
		if (instance == null) {
			instance = new LocationService();
		}
		return instance;
	}

	/**
	 * Maps null to "" so that log lines and map values never hold null.
	 */
	private static String SafeStr(String s) {
		return s != null ? s : "";
	}

	/**
	 * Returns def for null, blank or non-numeric text. For example, " 42 " trims and parses to 42,
	 * while "abc" logs a warning and yields def.
	 */
	private static int SafeInt(String s, int def) {
		if (s == null || s.trim().isEmpty()){
			return def;
		}

		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e){
			Log.w(logTag, "Failed to parse integer: " + s);
			return def;
		}
	}

	@Override
	public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
		Log.d(logTag, String.format("location changed: error=%d reason=%s", error, reason));
		// Error 0 is success; any other value is reported with error type 3 and the SDK's error
		// code.
		if (error == 0) {

			String adcode = tencentLocation.getadCode();
			// The -1 fallback keeps the "adcode" entry numeric, so a null adcode is sent as "-1".
			int adcode_int = SafeInt(adcode, -1);
			Log.d(logTag, String.format("adcode=%s", SafeStr(adcode)));

			// gps 获取经纬信息，海拔信息
			double latitude = tencentLocation.getLatitude();
			double longitude = tencentLocation.getLongitude();
			double altitude = tencentLocation.getAltitude();
			Log.d(logTag, String.format("latitude=%f longitude=%f altitude=%f", latitude, longitude, altitude));

			String province = tencentLocation.getProvince();
			String city = tencentLocation.getCity();
			String district = tencentLocation.getDistrict();
			Log.d(logTag, String.format("province=%s city=%s district=%s", SafeStr(province), SafeStr(city), SafeStr(district)));

			// Every value is sent as a string; doubles go through String.valueOf, so a latitude of
			// 39.9 becomes "39.9".
			HashMap<String, String> loc = new HashMap<String, String>();
			loc.put("latitude", String.valueOf(latitude));
			loc.put("longitude", String.valueOf(longitude));
			loc.put("altitude", String.valueOf(altitude));

			loc.put("district", SafeStr(district));
			loc.put("province", SafeStr(province));
			loc.put("city", SafeStr(city));
			loc.put("adcode", String.valueOf(adcode_int));

			onLocationRsp(loc);
		} else {
			onFailed(3, error);
		}
	}

	@Override
	public void onStatusUpdate(String s, int i, String s1) {
		Log.d(logTag, String.format("status updated: %s %d %s", s, i, s1));
	}

	/**
	 * A nonzero result (-1 with no manager, -2 with no PackageManager, or the SDK's request error)
	 * is reported at once with error code -1. A zero result means the answer comes later through
	 * onLocationChanged.
	 */
	public static void queryLocation() {
		int ret = getInstance().doQueryLocation();
		if (ret != 0){
			onFailed(ret, -1);
		}
	}

	private int doQueryLocation() {
		// Null when there is no GameActivity yet or privacy consent has not been given.
		final TencentLocationManager mgr = getLocationManager();
		if (mgr == null) {
			return -1;
		}

		final PackageManager pm = GameActivity.Get().getPackageManager();
		if (pm == null) {
			return -2;
		}

		String pkgName = GameActivity.Get().getPackageName();
		// Both checks are only logged, and the request goes ahead even when they fail.
		int retAcl = pm.checkPermission("android.permission.ACCESS_COARSE_LOCATION", pkgName);
		if (PackageManager.PERMISSION_DENIED == retAcl) {
			Log.d(logTag, "check permission: ACCESS_COARSE_LOCATION failed");
		}

		int retAfl = pm.checkPermission("android.permission.ACCESS_FINE_LOCATION", pkgName);
		if (PackageManager.PERMISSION_DENIED == retAfl) {
			Log.d(logTag, "check permission: ACCESS_FINE_LOCATION failed");
		}

		Log.d(logTag, "doQueryLocation");
		// The request asks for one fresh fix and is delivered on the main looper, so
		// onLocationChanged runs on the UI thread.
		TencentLocationRequest request = TencentLocationRequest.create();
		request.setGpsFirst(true);
		request.setRequestLevel(3);
		int err = mgr.requestSingleFreshLocation(request, this, Looper.getMainLooper());
		Log.d(logTag, String.format("start request: error=%d ", err));
		// Zero means the request was accepted; queryLocation treats anything else as a failure.
		return err;
	}

	/**
	 * Creates the manager once and caches it. Once cached, it is returned without checking privacy
	 * consent again.
	 */
	private TencentLocationManager getLocationManager() {
		if (GameActivity.Get() == null) {
			return null;
		}

		if (locationManager == null) {

			// The key is set before getInstance creates the manager. No manager is created until
			// the user has agreed to privacy through setUserAgreePrivacy(true).
			if (!TencentLocationManager.getUserAgreePrivacy()) {
				return null;
			}
			TencentLocationManagerOptions.setKey(appKey);

			locationManager = TencentLocationManager.getInstance(GameActivity.Get());
		}

		return locationManager;
	}

	/**
	 * A missing or empty "apiKey" keeps the current key. If the manager already exists, the key is
	 * pushed to the SDK options again through setKey.
	 */
	private void InitParam(final HashMap<String, String> params) {
		Log.d(logTag, "InitParam");
		String key = params.get("apiKey");

		if (key != null && !key.equals("")) {
			appKey = key;
		}

		if (null != locationManager) {
			TencentLocationManagerOptions.setKey(appKey);
		}

	}

	/**
	 * May be called before or after the manager exists, because InitParam handles both cases.
	 */
	public static void InitConfig(final HashMap<String, String> params) {
		getInstance().InitParam(params);
	}

	public static void setUserAgreePrivacy(boolean bAgree) {
		TencentLocationManager.setUserAgreePrivacy(bAgree);
	}

	public static boolean getUserAgreePrivacy() {
		return TencentLocationManager.getUserAgreePrivacy();
	}

	/**
	 * Implemented on the native side. errorType is 3 for callback failures; otherwise it is the
	 * negative or SDK code from doQueryLocation.
	 */
	public static native void onFailed(int errorType, int errorCode);

	public static native void onLocationRsp(HashMap<String, String> loc);
}
