package com.tencent.gcloud.gpm.messageobserver;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Hands each message to the game: to Unity's UnitySendMessage, to the GPMObserver object's
 * callback method, when the game runs on Unity, else to the system log under the callback's name.
 */
public class GeneralObserver implements IMessageObserver {
    private static final String UNITY_OBJECT = "GPMObserver";
    private final String mCallbackName;

    public GeneralObserver(String callbackName, boolean runOnUiThread) {
        mCallbackName = callbackName;
    }

    @Override
    public void onMessage(String message) {
        try {
            Method send = Class.forName("com.unity3d.player.UnityPlayer")
                    .getMethod("UnitySendMessage", String.class, String.class, String.class);
            send.invoke(null, UNITY_OBJECT, mCallbackName, message);
        } catch (Exception e) {
            Log.i(mCallbackName, message);
        }
    }
}
