/*
 * Gives native code a static way to check, classify and request one Android runtime permission at
 * a time, using the activity stored by SetActivity. Until SetActivity is called, and on API levels
 * below 23, every check reports granted and requests do nothing. CheckPermissionStatus combines
 * the current grant, the rationale flag and a per-permission flag kept in SharedPreferences to
 * tell denied, never-ask-again and not-yet-asked apart, and returns the PermissionStatus ordinal.
 * Requests carry one fixed request code, and only results with that code are passed back to
 * native.
 */
package com.tencent.ngr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class PermissionService {

    private static Activity _activity = null;

    private static SharedPreferences _sharedPreferences = null;

    private static final int _requestPermissionCode = 7155;

    public static void SetActivity(Activity mainActivity) {
        _activity = mainActivity;
    }

    public static boolean CheckPermission(String permission) {
        if (Build.VERSION.SDK_INT >= 23 && _activity != null) {
            int granted = ContextCompat.checkSelfPermission(_activity.getApplicationContext(), permission);
            Log.i("PermissionService", "CheckPermission: " + permission + ":" + granted);
            return granted == PackageManager.PERMISSION_GRANTED;
        }

        // Pre-v23 should have permission from the AndroidManifest.xml.  Return true.
        return true;
    }

    /**
     * Returns Allowed (1) when granted. Otherwise: a rationale shown saves the flag and returns
     * Denied (0); no rationale with a saved flag returns DontAsk (2); no rationale and no flag
     * returns NoAuth (3).
     */
    public static int CheckPermissionStatus(String permission) {
        if (Build.VERSION.SDK_INT >= 23 && _activity != null) {
            int granted = ContextCompat.checkSelfPermission(_activity.getApplicationContext(), permission);
            if (granted == PackageManager.PERMISSION_GRANTED) {
                return PermissionStatus.Allowed.ordinal();
            }
            boolean shouldShowRequestPermissionRationale = _activity.shouldShowRequestPermissionRationale(permission);
            // The flag is saved only after a rationale was seen, so a later missing rationale is
            // read as the user choosing not to be asked again.
            if (GetLastRequestState(permission) && !shouldShowRequestPermissionRationale) {
                return PermissionStatus.DontAsk.ordinal();
            }
            if (shouldShowRequestPermissionRationale) {
                // Kept in preferences so that the next call, even after a restart, knows the user
                // has declined once.
                SaveLastRequestState(permission);
                return PermissionStatus.Denied.ordinal();
            }
            return PermissionStatus.NoAuth.ordinal();
        }

        // Below API 23 or without an activity, the status is always Allowed.
        return PermissionStatus.Allowed.ordinal();
    }

    /**
     * The grant result reaches native only when the activity's permission callback passes it to
     * onRequestPermissionsResult.
     */
    public static void RequestPermission(String permission) {
        if (Build.VERSION.SDK_INT >= 23 && _activity != null) {
            Log.i("PermissionService", "RequestPermission: " + permission);
            ActivityCompat.requestPermissions(_activity, new String[]{permission}, _requestPermissionCode);
        }
    }

    public static void OpenPermissionSettings() {
        if (_activity == null) {
            return;
        }
        // 打开系统指定APP的设置页面
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", _activity.getPackageName(), null));
        // NEW_TASK lets the settings screen start even when the stored activity is not in the
        // foreground.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _activity.startActivity(intent);
    }

    /**
     * Results carrying any request code other than 7155 are dropped here.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case _requestPermissionCode: {
                nativeRequestPermissionsResult(permissions, grantResults);
                break;
            }
        }
    }

    public static native void nativeRequestPermissionsResult(String[] permissions, int[] grantResults);

    /**
     * A permission that has never been saved reads as false.
     */
    private static boolean GetLastRequestState(String key) {
        SharedPreferences sharedPreferences = GetSharedPrefs();
        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * The permission name is the key; commit writes synchronously before returning.
     */
    private static void SaveLastRequestState(String key) {
        SharedPreferences sharedPreferences = GetSharedPrefs();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }

    /**
     * Opens the "NGRPermission" file on first use. This needs _activity, and the only callers
     * reach it after checking that _activity is non-null.
     */
    private static SharedPreferences GetSharedPrefs() {
        if (_sharedPreferences == null) {
            _sharedPreferences = _activity.getApplication().getSharedPreferences("NGRPermission", Context.MODE_PRIVATE);
        }
        return _sharedPreferences;
    }

    /**
     * Native code receives the ordinals, so the order of these constants fixes the values 0 to 3.
     */
    public enum PermissionStatus {
        Denied, // 用户拒绝权限
        Allowed, // 已获取权限
        DontAsk, // 用户选择不再询问
        NoAuth, // 未获取，不确定
    }
}
