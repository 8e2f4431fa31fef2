/*
 * Keeps a single boolean red-dot flag in a private Android SharedPreferences file named by
 * CONFIG_NAME. The instance is built when the class loads. If SRCommon has no context at that
 * moment, the backing store stays null for the whole process, and both methods do nothing or
 * return false.
 */
package com.rallaria.pandora.srp.cache;

import android.content.Context;

import com.rallaria.pandora.srp.util.SRCommon;

public class SharedPreferences {
    private static SharedPreferences sInstance = new SharedPreferences();
    private android.content.SharedPreferences mSharedPreferences = null;

    public static final String KEY_OPEN_RED_DOT = "is_open_red_dot";

    public static final String CONFIG_NAME = "qmi.srp.setting";

    private SharedPreferences(){
        Context context = SRCommon.getContext();
        if(context == null) return;

        if(mSharedPreferences == null){
            mSharedPreferences = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        }
    }


    public static SharedPreferences getInstance() {
        return sInstance;
    }

    public void setOpenRedDot(boolean isShow){
        if(mSharedPreferences == null) return;

        // apply() queues the write asynchronously rather than blocking the caller.
        mSharedPreferences.edit().putBoolean(KEY_OPEN_RED_DOT, isShow).apply();
    }

    public boolean isRedDotShow(){
        if(mSharedPreferences == null) return false;

        boolean value = mSharedPreferences.getBoolean(KEY_OPEN_RED_DOT, false);
        return value;
    }

}
