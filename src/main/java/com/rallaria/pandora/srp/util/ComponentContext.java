package com.rallaria.pandora.srp.util;

import android.content.Context;

/**
 * Keeps the application context of the game for lookups that need no activity.
 */
public class ComponentContext {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }

    public static String getPackageName() {
        return sContext == null ? "" : sContext.getPackageName();
    }
}
