/*
 * Tracks whether the host app is in the foreground and tells the loaded plugin when the app moves
 * to the foreground or the background. Once init registers the singleton on the Application, count
 * follows started minus stopped activities. Whenever count crosses zero, a plugin notify method is
 * called by class and method name through Shadow.callMethod. Separately, resume and pause drive
 * the foreground flag through a 500 ms delayed check on the main looper, so quick hops between
 * activities do not flip it.
 */
package com.tencent.estvbc.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tencent.estv.shadow.dynamic.host.EnterCallback;
import com.tencent.estvbc.host.Shadow;
import com.tencent.estvbc.manager.BroadcastingState;
import com.tencent.estvbc.shadow.common.PluginDataHolder;

import java.util.Map;

public class ForegroundCheck implements Application.ActivityLifecycleCallbacks{

    private static final String TAG = "bcsdk__ForegroundCheck";
    /**
     * foreground is what isForeground reports. paused records whether the last event was a pause,
     * so the delayed check can tell whether a resume came after it.
     */
    private boolean foreground = false, paused = true;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending delayed check, kept so a new pause or any resume can cancel it.
     */
    private Runnable check;
    private static final int CHECK_DELAY = 500;
    /**
     * Public and starting at 1. The foreground notification fires only when count is 0 before an
     * increment, and the background one only when a decrement brings it to 0.
     */
    public int count = 1;

    private ForegroundCheck() {}

    /**
     * Must be called with the Application before any lifecycle events can reach this object.
     * Registration errors are logged, not thrown.
     */
    public void init(Application application) {
        try {
            application.registerActivityLifecycleCallbacks(this);
        } catch (Exception e) {
            L.e(TAG, "init error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Count and flags are not reset, so a later init continues from their current values.
     */
    public void unInit(Application application) {
        try {
            application.unregisterActivityLifecycleCallbacks(this);
        } catch (Exception e) {
            L.e(TAG, "unInit error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static ForegroundCheck getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation makes that happen once.
     */
    private static class Holder {
        private static final ForegroundCheck INSTANCE = new ForegroundCheck();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        L.e(TAG, "onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        L.d(TAG, "onActivityStarted : " + activity.getLocalClassName() + ", count = " + count);
        // A start at count 0 means no activity was visible, so this is a return to the foreground.
        if (count == 0) {
            L.d(TAG, "监听到应用进入前台");
            // This state check only logs; the plugin call below runs whatever the broadcasting
            // state is.
            if (PluginDataHolder.getInstance().broadcastingState != BroadcastingState.BROADCASTING) {
                L.d(TAG, "method notifyGameToForeground, BroadcastingState = " + PluginDataHolder.getInstance().broadcastingState);
            }
            try {
                L.d(TAG, "method notifyGameToForeground real exec");
                // The callback only logs each stage. Any exception is caught, so a plugin failure
                // does not escape the lifecycle callback.
                Shadow.callMethod(activity,
                        "com.tencent.estv.broadcasting.gamenotify.GameNotifyUtil",
                        "notifyGameToForeground", "",
                        new EnterCallback() {
                            @Override
                            public void onShowLoadingView(View loadView) {
                                L.d(TAG, "method notifyGameToForeground onShowLoadingView ");
                            }
                            @Override
                            public void onCloseLoadingView() {
                                L.d(TAG, "method notifyGameToForeground onCloseLoadingView ");
                            }
                            @Override
                            public void onEnterComplete() {
                                L.d(TAG, "method notifyGameToForeground onEnterComplete ");
                            }
                            @Override
                            public void onEnterError(String msg) {
                                L.d(TAG, "method notifyGameToForeground onEnterError :  " + msg);
                            }
                            @Override
                            public void onLoadComplete(Map<String, Object> appMsg) {}
                        });
            } catch (Exception e) {
                L.e(TAG, "method notifyGameToForeground err, message= " + e.getMessage());
            }
        }
        // Incremented after the check, so the zero test sees the count from before this start.
        count ++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A resume cancels any pending check, so a pause followed within 500 ms by a resume leaves
        // foreground true.
        paused = false;
        foreground = true;
        if (check != null && handler != null) {
            handler.removeCallbacks(check);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (handler == null) {
            return;
        }
        paused = true;
        if (check != null) {
            handler.removeCallbacks(check);
        }
        // After 500 ms, foreground is cleared only if no resume came since. For example, a pause
        // at t=0 and a resume at t=200 cancels this check, while no resume lets it set foreground
        // false.
        handler.postDelayed(check = new Runnable() {
            @Override
            public void run() {
                if (foreground && paused) {
                    foreground = false;
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        L.d(TAG, "onActivityStopped : " + activity.getLocalClassName() + ", count = " + count);
        // Decremented before the check, so reaching 0 means the last visible activity has stopped.
        count --;
        if (count == 0) {
            L.d(TAG, "监听到应用进入后台");
            // The background dialog is handled before the plugin is notified.
            DouyinBCSManager.getInstance().handleBackGroundDialog();
            if (PluginDataHolder.getInstance().broadcastingState != BroadcastingState.BROADCASTING) {
                L.d(TAG, "method notifyGameToBackground, BroadcastingState = " + PluginDataHolder.getInstance().broadcastingState);
            }
            try {
                L.d(TAG, "method finishBroadcasting real exec");
                Shadow.callMethod(activity,
                        "com.tencent.estv.broadcasting.gamenotify.GameNotifyUtil",
                        "notifyGameToBackground", "",
                        new EnterCallback() {
                            @Override
                            public void onShowLoadingView(View loadView) {
                                L.d(TAG, "method notifyGameToBackground onShowLoadingView ");
                            }
                            @Override
                            public void onCloseLoadingView() {
                                L.d(TAG, "method notifyGameToBackground onCloseLoadingView ");
                            }
                            @Override
                            public void onEnterComplete() {
                                L.d(TAG, "method notifyGameToBackground onEnterComplete ");
                            }
                            @Override
                            public void onEnterError(String msg) {
                                L.d(TAG, "method notifyGameToBackground onEnterError :  " + msg);
                            }
                            @Override
                            public void onLoadComplete(Map<String, Object> appMsg) {

                            }
                        });
            } catch (Exception e) {
                L.e(TAG, "method notifyGameToBackground err, message= " + e.getMessage());
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public boolean isForeground() {
        return foreground;
    }
}
