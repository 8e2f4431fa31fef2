/*
 * Resolves resource ids at run time by name and type through getIdentifier, in the context's own
 * package. An unknown name yields id 0.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;

/**
 * Looks resources up by name in the game's package, where the recorder's resources are merged.
 */
public class ResUtil {
    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return get(context, name, "drawable");
    }

    public static String getString(Context context, String name) {
        int id = get(context, name, "string");
        // Id 0 means the name was not found, and context.getString(0) would throw, so "" is
        // returned instead.
        return id == 0 ? "" : context.getString(id);
    }
}
