/*
 * Runs a Runnable on the main thread, through the current activity when it is usable and otherwise
 * by posting to a main-looper Handler.
 */
package com.syrotro.gcloud.msdk.tools;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

public class ThreadUtils {

    public static void runOnMainThread( Runnable runnable ){
        Activity activity = MSDKPlatform.getActivityCur();

        // A missing or finishing activity falls back to posting on the main looper.
        if (activity == null || activity.isFinishing()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
        else if( Build.VERSION.SDK_INT<17 ){  //17 Build.VERSION_CODES.JELLY_BEAN_MR1
            activity.runOnUiThread(runnable);
        } else if (!(activity.isDestroyed())) {
            activity.runOnUiThread(runnable);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }

    }
}
