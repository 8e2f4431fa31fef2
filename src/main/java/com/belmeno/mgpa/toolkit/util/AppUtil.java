/*
 * Keeps one context from init and uses the package manager to look up the game's package name and
 * version. Each getter returns "" or 0 when the context is missing or the lookup fails.
 */
package com.belmeno.mgpa.toolkit.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The game's context, package and version, for mgpa. init stores the context.
 */
public class AppUtil {
    private static volatile Context appContext;

    public static void init(Context context) {
        // Prefers the application context so a passed Activity is not held, and falls back to the
        // given context when that is null.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getAPPVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? "" : info.versionName;
    }

    public static int getAPPVersionCode() {
        PackageInfo info = packageInfo();
        // Returns 0 when the package lookup failed.
        return info == null ? 0 : info.versionCode;
    }

    public static String getGamePackageName() {
        return appContext == null ? "" : appContext.getPackageName();
    }

    private static PackageInfo packageInfo() {
        try {
            // A null appContext throws here and is caught, so the callers see null.
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
