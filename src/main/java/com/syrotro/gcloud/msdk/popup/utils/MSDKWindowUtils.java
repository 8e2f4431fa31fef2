package com.syrotro.gcloud.msdk.popup.utils;

import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog window shown over an immersive game brings the system bars back when it takes focus;
 * showing it not focusable first, then making it focusable, keeps them hidden.
 */
public class MSDKWindowUtils {
    public static void focusNotAle(Window window) {
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public static void clearFocusNotAle(Window window) {
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }
}
