package com.syrotro.gcloud.msdk.popup.utils;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenUtils {
    /**
     * Whether a window may follow the game into full screen; every supported version can.
     */
    public static boolean isSystemFullScreenSupport(Activity activity) {
        return activity != null;
    }

    /**
     * Whether the game's window is full screen.
     */
    public static boolean isFullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
