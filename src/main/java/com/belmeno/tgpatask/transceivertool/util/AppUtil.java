package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The game's package and version, read from the context given at init. Before init the name is
 * null, the code 0 and the package "".
 */
public class AppUtil {
    private static volatile Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static String getAPPVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.versionName;
    }

    public static int getAPPVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String getGamePackageName() {
        return appContext == null ? "" : appContext.getPackageName();
    }

    private static PackageInfo packageInfo() {
        try {
            return appContext == null ? null : appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
