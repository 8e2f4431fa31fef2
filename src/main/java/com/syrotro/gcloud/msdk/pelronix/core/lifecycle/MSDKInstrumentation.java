/*
 * Forwards each lifecycle step that the Instrumentation performs to MSDKPIXLifeCycleDispatcher,
 * but only for the one activity given to the constructor. Each override lets the superclass run
 * the real step first. The dispatcher therefore hears of an event only after the activity's own
 * callback has run. Events of every other activity pass through untouched.
 */
package com.syrotro.gcloud.msdk.pelronix.core.lifecycle;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;

/**
 * Before API 14 there are no application lifecycle callbacks, so the activity's Instrumentation is
 * replaced by this one, which hands the game activity's events to the dispatcher.
 */
public class MSDKInstrumentation extends Instrumentation {
    /**
     * Compared by reference, not equals, so only this exact instance is reported. A recreated
     * activity, for example after a configuration change, is a new object and its events are not
     * forwarded.
     */
    private final Activity gameActivity;

    public MSDKInstrumentation(Activity activity) {
        this.gameActivity = activity;
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        super.callActivityOnCreate(activity, icicle);
        if (activity == gameActivity) {
            MSDKPIXLifeCycleDispatcher.getInstance().onActivityCreated(activity, icicle);
        }
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        super.callActivityOnStart(activity);
        if (activity == gameActivity) {
            MSDKPIXLifeCycleDispatcher.getInstance().onActivityStarted(activity);
        }
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        super.callActivityOnResume(activity);
        if (activity == gameActivity) {
            MSDKPIXLifeCycleDispatcher.getInstance().onActivityResumed(activity);
        }
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        super.callActivityOnPause(activity);
        if (activity == gameActivity) {
            MSDKPIXLifeCycleDispatcher.getInstance().onActivityPaused(activity);
        }
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        super.callActivityOnStop(activity);
        if (activity == gameActivity) {
            MSDKPIXLifeCycleDispatcher.getInstance().onActivityStopped(activity);
        }
    }

    @Override
    public void callActivityOnSaveInstanceState(Activity activity, Bundle outState) {
        super.callActivityOnSaveInstanceState(activity, outState);
        if (activity == gameActivity) {
            MSDKPIXLifeCycleDispatcher.getInstance().onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        // The dispatcher is told only after the superclass has run the activity's onDestroy.
        super.callActivityOnDestroy(activity);
        if (activity == gameActivity) {
            MSDKPIXLifeCycleDispatcher.getInstance().onActivityDestroyed(activity);
        }
    }
}
