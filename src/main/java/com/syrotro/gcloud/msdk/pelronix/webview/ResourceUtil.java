package com.syrotro.gcloud.msdk.pelronix.webview;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Resources of the app package by name; 0 (or null) when there is none.
 */
public class ResourceUtil {
    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return get(context, name, "string");
    }

    /**
     * The font resource of this name.
     */
    public static Typeface getTypeface(Context context, String name) {
        int id = get(context, name, "font");
        return id == 0 ? null : context.getResources().getFont(id);
    }
}
