/*
 * Looks up resource ids by name and type with Resources.getIdentifier, within the running app's
 * package, so popup layouts, styles, strings and drawables are found without compile-time R
 * references.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import android.content.Context;

/**
 * Popup resources by name in the app package; 0 when absent.
 */
public class ResUtils {
    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * A 0 result must be checked before it is passed on to a resource call.
     */
    public static int getStyleId(Context context, String name) {
        return get(context, name, "style");
    }

    public static int getLayoutId(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getStringId(Context context, String name) {
        return get(context, name, "string");
    }

    public static int getDrawableId(Context context, String name) {
        return get(context, name, "drawable");
    }
}
