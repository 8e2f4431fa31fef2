package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    private static final String GLOBAL_CACHE = "psr_global_cache";

    /** The recorder's one private preferences file for cached UI state. */
    public static SharedPreferences getGlobalCachePreference(Context context) {
        return context.getSharedPreferences(GLOBAL_CACHE, Context.MODE_PRIVATE);
    }
}
