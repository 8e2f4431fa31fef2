/*
 * Wraps an app-private SharedPreferences file taken from the application context, stores every
 * value as a string, and treats a null value as a request to delete the key.
 */
package com.bytedance.android.dy.sdk.api;

import android.content.Context;
import android.content.SharedPreferences;

public class DSSharedPrefer {

    private SharedPreferences sp = null;

    public DSSharedPrefer() {
        this(null);
    }

    /**
     * A null name selects the file "ds". When DSTools.getApplication() returns null, sp is left
     * null.
     */
    public DSSharedPrefer(String name) {
        Context context = DSTools.getApplication();
        if (context != null) {
            sp = context.getSharedPreferences(name == null ? "ds" : name, Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns null when the key has never been set or has been removed.
     */
    public String getString(String key) {
        return sp.getString(key,null);
    }

    /**
     * A null key is ignored. A null value removes the key. Any other value is stored as
     * value.toString(), so 5 is saved as "5". apply() writes asynchronously.
     */
    public void setValue(String key, Object value) {
        if (key == null) {
            return;
        }
        SharedPreferences.Editor editor;
        if (value == null) {
            editor = sp.edit().remove(key);
        } else {
            editor = sp.edit().putString(key, value.toString());
        }
        editor.apply();
    }


}
