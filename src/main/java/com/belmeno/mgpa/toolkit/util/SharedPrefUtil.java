package com.belmeno.mgpa.toolkit.util;

import android.content.Context;

/**
 * mgpa's stored values, in the "mgpa" preferences of the game.
 */
public class SharedPrefUtil {
    private static final String PREF_NAME = "mgpa";

    /** The stored open id of the player, "" if none is stored. */
    public static String getUserId() {
        Context context = AppUtil.getAppContext();
        if (context == null) {
            return "";
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("user_id", "");
    }
}
