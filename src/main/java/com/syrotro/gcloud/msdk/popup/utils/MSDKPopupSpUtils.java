/*
 * Reads and writes string values in named private SharedPreferences files. Each call reopens the
 * file by its name, so callers must pass the same file name to reach the same store. Writes go
 * through apply, so they are queued rather than awaited.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

/**
 * The popups' shared preferences, by file and key.
 */
public class MSDKPopupSpUtils {
    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String file, String key, String def) {
        return prefs(context, file).getString(key, def);
    }

    public static void putString(Context context, String file, String key, String value) {
        prefs(context, file).edit().putString(key, value).apply();
    }

    public static boolean contains(Context context, String file, String key) {
        return prefs(context, file).contains(key);
    }

    /**
     * Removes every key of the file but those in keep.
     */
    public static void deleteAllItemsWithout(Context context, String file, HashSet<String> keep) {
        // One editor collects every removal so that they are all applied together. A key in keep
        // that is absent from the file changes nothing.
        SharedPreferences.Editor editor = prefs(context, file).edit();
        for (String key : prefs(context, file).getAll().keySet()) {
            if (!keep.contains(key)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
