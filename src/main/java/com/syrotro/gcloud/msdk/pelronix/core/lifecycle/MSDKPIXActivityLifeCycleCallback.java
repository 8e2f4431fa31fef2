/*
 * Registered as application-wide activity lifecycle callbacks, this class narrows every activity's
 * events down to the game activity. It forwards those events to MSDKPIXLifeCycleDispatcher, the
 * same sink that MSDKInstrumentation feeds.
 */
package com.syrotro.gcloud.msdk.pelronix.core.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

/**
 * Hands the game activity's events to the dispatcher. Other activities of the app (the SDK's own
 * screens among them) are not the game's lifecycle and are left out.
 */
public class MSDKPIXActivityLifeCycleCallback implements Application.ActivityLifecycleCallbacks {

    /**
     * Checked by reference against MSDKPlatform.getActivity() at the moment of each event. Events
     * are dropped when the activity is null or when the platform does not yet return it. So the
     * game activity's onActivityCreated is forwarded only if MSDKPlatform already holds that
     * activity by then.
     */
    private static boolean isGameActivity(Activity activity) {
        return activity != null && activity == MSDKPlatform.getActivity();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (isGameActivity(activity)) {
            MSDKPIXLifeCycleDispatcher.getInstance().onActivityCreated(activity, bundle);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (isGameActivity(activity)) {
            MSDKPIXLifeCycleDispatcher.getInstance().onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isGameActivity(activity)) {
            MSDKPIXLifeCycleDispatcher.getInstance().onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isGameActivity(activity)) {
            MSDKPIXLifeCycleDispatcher.getInstance().onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isGameActivity(activity)) {
            MSDKPIXLifeCycleDispatcher.getInstance().onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if (isGameActivity(activity)) {
            MSDKPIXLifeCycleDispatcher.getInstance().onActivitySaveInstanceState(activity, bundle);
        }
    }

    /**
     * Forwarded only if MSDKPlatform still returns this activity while it is being destroyed.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (isGameActivity(activity)) {
            MSDKPIXLifeCycleDispatcher.getInstance().onActivityDestroyed(activity);
        }
    }
}
