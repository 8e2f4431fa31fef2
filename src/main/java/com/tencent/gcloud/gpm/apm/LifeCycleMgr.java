/*
 * Tracks activity lifecycle for the whole app by registering one shared ActivityLifecycleCallbacks
 * on the Application. Each callback posts a numeric status code and the activity class name to
 * native code. Resume and pause of the main activity also notify the listeners in the shared list,
 * and every activity destroy calls onDestroy on them. registerLifeCycle must run before
 * addNotifier, because it installs the list that addNotifier locks on and adds to.
 */
package com.tencent.gcloud.gpm.apm;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.ActivityHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.Pair;

import java.util.List;

public class LifeCycleMgr {

    /**
     * Set on every activity resume or pause, not just the main activity's, so it follows whichever
     * activity changed last.
     */
    public static volatile boolean sIsForeground = true;

    /**
     * The caller's list is used as it is, and it is also the lock for every iteration, so
     * listeners added through addNotifier are seen by later callbacks.
     */
    private static List<ActivityStatusChangedInterface> sActivityStatusChangedList = null;
    private static Application.ActivityLifecycleCallbacks sCallbacks = null;

    public static void addNotifier(ActivityStatusChangedInterface obj) {
        synchronized (sActivityStatusChangedList) {
            sActivityStatusChangedList.add(obj);
        }
    }

    /**
     * Returns "NULL" when there is no component name; that never equals the main activity name, so
     * such activities never trigger foreground or background.
     */
    private static String getComponentClassName(Activity act) {
        ComponentName cn = act.getComponentName();
        String className = "NULL";
        if (cn != null) {
            className = cn.getClassName();
        }
        return className;
    }

    /**
     * The list is stored even on API levels below 14, where lifecycle callbacks do not exist and
     * nothing is registered.
     */
    public static synchronized void registerLifeCycle(Context context, List<ActivityStatusChangedInterface> notificationList) {
        sActivityStatusChangedList = notificationList;
        if (Build.VERSION.SDK_INT < 14) {
            return;
        }
        Application application = null;
        // Only an Application context can register callbacks; any other result ends registration
        // with an error log.
        if (context.getApplicationContext() instanceof Application) {
            GPMLogger.d("Get ApplicationContext");
            application = (Application) context.getApplicationContext();
        }
        if (application == null) {
            GPMLogger.e("Get ApplicationContext error, lifecycle register failed");
            return;
        }
        // The callbacks object is created once and reused, so the unregister call below removes
        // the earlier registration.
        if (sCallbacks == null) {
            sCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStopped(Activity activity) {
                    String className = getComponentClassName(activity);
                    GPMLogger.d("=========Stopped: " + className);
                    // Status codes posted to native code: created 1, started 2, resumed 3, paused
                    // 4, destroyed 5, stopped 6.
                    GPMNativeHelper.postFbStatus(6, "stopped", className);

                    GPMLogger.d("=========Stopped processed");
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    String className = getComponentClassName(activity);
                    GPMLogger.d("=========resumed: " + className);
                    GPMNativeHelper.postFbStatus(3, "resumed", className);

                    // Each resume also reports the current network type and flag to native code,
                    // since connectivity may have changed while the app was away.
                    Pair<Integer, Boolean> netState = NetworkUtil.getNetworkState(activity);
                    GPMNativeHelper.postNetworkState(netState.getLeft(), netState.getRight());
                    if (sActivityStatusChangedList != null) {
                        synchronized (sActivityStatusChangedList) {
                            // Only the activity named in ActivityHelper.sMainActivity switches
                            // listeners to the foreground, so resuming secondary activities does
                            // not notify them.
                            boolean isMain = className.equals(ActivityHelper.sMainActivity);
                            if (isMain) {
                                for (ActivityStatusChangedInterface tmp : sActivityStatusChangedList) {
                                    tmp.foreground();
                                }
                            }
                        }
                    }

                    GPMLogger.d("=========resumed processed");

                    sIsForeground = true;
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    String className = getComponentClassName(activity);
                    GPMLogger.d("=========paused: " + className);
                    GPMNativeHelper.postFbStatus(4, "paused", className);

                    if (sActivityStatusChangedList != null) {
                        synchronized (sActivityStatusChangedList) {
                            boolean isMain = className.equals(ActivityHelper.sMainActivity);
                            if (isMain) {
                                for (ActivityStatusChangedInterface tmp : sActivityStatusChangedList) {
                                    tmp.backgroud();
                                }
                            }
                        }
                    }

                    GPMLogger.d("=========paused processed");

                    sIsForeground = false;
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    String className = getComponentClassName(activity);
                    GPMLogger.d("=========started: " + className);
                    GPMNativeHelper.postFbStatus(2, "started", className);
                    GPMLogger.d("=========started processed");
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Unlike resume and pause, destroy notifies listeners for every activity, main
                    // or not, so CellularMgr drops its telephony listener on the first destroy of
                    // any activity.
                    String className = getComponentClassName(activity);
                    GPMLogger.d("=========destroyed=========: " + className);
                    GPMNativeHelper.postFbStatus(5, "destroyed", className);
                    GPMLogger.d("=========destroyed processed=========");

                    try {
                        if (sActivityStatusChangedList != null) {
                            synchronized (sActivityStatusChangedList) {
                                for (ActivityStatusChangedInterface tmp : sActivityStatusChangedList) {
                                    tmp.onDestroy();
                                }
                            }
                        }
                    } catch (Exception e) {
                        GPMLogger.w("ActivityLifecycleCallbacks:onActivityDestroyed exception: " + e.getMessage());
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    String className = getComponentClassName(activity);
                    GPMLogger.d("=========created: " + className);
                    GPMNativeHelper.postFbStatus(1, "created", className);
                    GPMLogger.d("=========created processed");
                }
            };
        }
        try {
            // Unregistering first keeps repeated calls from registering the same callbacks twice,
            // which would post every status twice.
            application.unregisterActivityLifecycleCallbacks(sCallbacks);
            application.registerActivityLifecycleCallbacks(sCallbacks);
        } catch (Exception e) {
            GPMLogger.e("register lifecycle error: " + e.getMessage());
        }
    }
}
