/*
 * Reads manifest meta-data values from the application entry or from an activity's entry. The
 * result falls back to defaultValue when the package manager or the metaData bundle is missing, or
 * when the lookup throws one of the exceptions caught here. Caught failures are logged at debug
 * level, so they show only when debug logging is on.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;

public class MetaDataUtils {
    /**
     * 从ApplicationInfo读取meta-data字段
     */
    public static String readFromAppLN(Context context, String key, String defaultValue) {
        PackageManager pkgMgr = context.getPackageManager();
        String result = defaultValue;
        if (pkgMgr != null) {
            try {
                PackageItemInfo packageInfo = pkgMgr.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (packageInfo.metaData != null) {
                    // The default is returned when the bundle has no value for the key. A
                    // ClassCastException from a type mismatch is caught below.
                    result = packageInfo.metaData.getString(key, defaultValue);
                }
            } catch (PackageManager.NameNotFoundException e) {
                MSDKLog.d("", e.getMessage());
            } catch (ClassCastException e) {
                MSDKLog.d("", e.getMessage());
            }
        }
        return result;
    }

    /**
     * Works like the String variant but reads a boolean value.
     */
    public static boolean readFromAppLN(Context context, String key, boolean defaultValue) {
        PackageManager pkgMgr = context.getPackageManager();
        boolean result = defaultValue;
        if (pkgMgr != null) {
            try {
                PackageItemInfo packageInfo = pkgMgr.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (packageInfo.metaData != null) {
                    result = packageInfo.metaData.getBoolean(key, defaultValue);
                }
            } catch (PackageManager.NameNotFoundException e) {
                MSDKLog.d("", e.getMessage());
            } catch (ClassCastException e) {
                MSDKLog.d("", e.getMessage());
            }
        }
        return result;
    }

    /**
     * Unlike the other two application readers, this one accepts a null context and catches any
     * Exception, returning the default in both cases.
     */
    public static int readFromAppLN(Context context, String key, int defaultValue) {
        int result = defaultValue;
        if (context != null) {
            PackageManager pkgMgr = context.getPackageManager();
            if (pkgMgr != null) {
                try {
                    PackageItemInfo packageInfo = pkgMgr.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (packageInfo.metaData != null) {
                        result = packageInfo.metaData.getInt(key, defaultValue);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    MSDKLog.d("", e.getMessage());
                } catch (Exception e) {
                    MSDKLog.d("", e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * 从Activity中读取meta-data字段
     */
    public static String readFromACT(Context context, String key, String defaultValue) {
        PackageManager pkgMgr = context.getPackageManager();
        String result = defaultValue;
        // Only an Activity context has a component whose meta-data can be read; any other context
        // returns the default.
        if (context instanceof Activity) {
            ComponentName cn = ((Activity) context).getComponentName();
            try {
                PackageItemInfo packageInfo = pkgMgr.getActivityInfo(cn, PackageManager.GET_META_DATA);
                if (packageInfo.metaData != null) {
                    result = packageInfo.metaData.getString(key, defaultValue);
                }
            } catch (PackageManager.NameNotFoundException e) {
                MSDKLog.d("", e.getMessage());
            }
        }
        return result;
    }
}
