package com.pelronix.embedded;

import android.content.Context;

public class PxUtil {
    /**
     * The app's cache folder, which already exists; StartUp makes its own folder inside it.
     */
    public static String getCachePath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }
}
