package com.syrotro.gcloud.msdk.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.syrotro.gcloud.msdk.api.sensitive.MSDKSensitiveHelper;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

import org.json.JSONObject;

/**
 * Device identifiers under the game's sensitive-info settings: an identifier is read from the
 * system only when the game lets the SDK collect sensitive info and that identifier; otherwise the
 * value the game itself handed in (MSDKSensitiveHelper.getSensitiveInfo) is used, or null.
 */
public class MSDKDeviceInfo {
    private static final String KEY_IMEI = "Imei";
    private static final String KEY_ANDROID_ID = "AndroidID";

    private static boolean mayCollect(String key) {
        return MSDKSensitiveHelper.getCouldCollectSensitiveInfo()
                && "true".equals(MSDKSensitiveHelper.getCollectSensitiveInfo(key));
    }

    private static String gameValue(String key) {
        String json = MSDKSensitiveHelper.getSensitiveInfo();
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json).optString(key, null);
        } catch (Exception e) {
            MSDKLog.e("", "sensitive info json error : " + e.getMessage());
            return null;
        }
    }

    /**
     * The IMEI, which also needs READ_PHONE_STATE; null when it can't be had.
     */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return null;
        }
        if (!mayCollect(KEY_IMEI)) {
            return gameValue(KEY_IMEI);
        }
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (Exception e) {
            MSDKLog.e("", "getDeviceId error : " + e.getMessage());
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        if (context == null) {
            return null;
        }
        if (!mayCollect(KEY_ANDROID_ID)) {
            return gameValue(KEY_ANDROID_ID);
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
