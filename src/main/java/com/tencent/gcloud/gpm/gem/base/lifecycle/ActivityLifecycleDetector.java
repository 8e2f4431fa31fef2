/*
 * Registers lifecycle callbacks without a Context by fetching the Application through reflection
 * on ActivityThread.currentApplication.
 */
package com.tencent.gcloud.gpm.gem.base.lifecycle;

import android.app.Application;

import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.RefInvoke;

public class ActivityLifecycleDetector {
    /**
     * Registers the callbacks on the running Application; without one, nothing is registered.
     */
    public static void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        try {
            // A null result fails at the next line and, like any reflection error, is only logged.
            Application application = (Application) RefInvoke.invokeStaticMethod("android.app.ActivityThread",
                    "currentApplication", null, null);
            application.registerActivityLifecycleCallbacks(callbacks);
        } catch (Exception e) {
            GPMLogger.e("register lifecycle callbacks failed: " + e);
        }
    }
}
