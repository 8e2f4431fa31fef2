package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's player view. The code reaches it by reflection: the static
 * currentActivity (set by the host, here an example or a test) and UnitySendMessage, which records
 * each message the engine would receive as {gameObject, method, message}.
 */
public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
    }
}
