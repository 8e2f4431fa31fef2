/*
 * Holds the game Activity that the recorder works against and offers helpers built on it: package
 * name, target SDK, application context, the foreground app's package, and main-thread dispatch.
 * setGameActivity has to be called first; getPkgName and getTargetSdkVer fall back to "" and 0
 * when their lookups fail. Foreground detection picks a path by API level: getRunningTasks below
 * 21, and a reflective scan of running processes from 21 on.
 */
package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.reflect.Field;
import java.util.List;

public class SRCommon {
    private static final String SGAME_GAME_TAG = "sylpsdk_conf_tmgp_sgame";
    private static String TAG = "PSR SRCommon";
    private static Activity mActivity = null;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread; runOnMain
     * relies on this.
     */
    public static Handler mHandler = new Handler(Looper.getMainLooper());

    public static void setGameActivity(Activity act) {
        mActivity = act;
        ComponentContext.setContext(act);
    }

    /**
     * Returns 0 when the package lookup throws, including when no activity has been stored yet.
     */
    public static int getTargetSdkVer() {
        int code = 0;
        try {
            code = mActivity.getPackageManager().getPackageInfo(ComponentContext.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (Exception ex) {
            LogUtil.e(TAG, "Failed to get package info or targetSDKVersion in start record: ", ex);
        }
        return code;
    }

    /**
     * Only logs when no activity has been stored, so callers need setGameActivity before asking
     * for a context.
     */
    public static Context getContext() {
        if (mActivity == null) {
            LogUtil.i(TAG, "context is null");
        }
        return mActivity.getApplicationContext();
    }

    public static Activity getGameActivity() {
        return mActivity;
    }

    /**
     * Asks for just one task, the front one, and returns its top component, or null if the list is
     * empty or the call throws.
     */
    public static ComponentName getTopActivity(Context context) {
        ComponentName componentName = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
                ActivityManager.RunningTaskInfo activityInfo = runningTaskInfos.get(0);
                if (activityInfo != null) {
                    componentName = activityInfo.topActivity;
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
        return componentName;
    }

    /**
     * Returns the process name of the first foreground process whose processState field, read by
     * reflection, equals 2. Returns null when the field cannot be found or read, the process list
     * is null or empty, or no process matches.
     */
    public static String getTopActivityNameByNew(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Field field = null;
        ActivityManager.RunningAppProcessInfo currentInfo = null;
        String packageName = null;
        try {
            field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e2) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> appList = mActivityManager.getRunningAppProcesses();
        if (appList != null && !appList.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo app : appList) {
                if (app != null && app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Integer state = null;
                    try {
                        state = Integer.valueOf(field.getInt(app));
                    } catch (Exception e) {
                        return null;
                    }
                    // True only when state is 2; because the loop breaks on the first match,
                    // currentInfo is still null whenever this check runs.
                    if (!(state == null || state.intValue() != 2 || currentInfo != null)) {
                        currentInfo = app;
                        break;
                    }
                }
            }
            if (currentInfo != null) {
                packageName = currentInfo.processName;
            }
            return packageName;
        }
        return null;
    }

    /**
     * The two paths report "nothing found" differently: "" below API 21 and null from 21 on, so
     * callers must handle both.
     */
    public static String getTopActivityName(Context context) {
        if (!isLOLLIPOPAboveVersion()) {
            ComponentName info = getTopActivity(context);
            if (info != null) {
                return info.getPackageName();
            }
            return "";
        }
        return getTopActivityNameByNew(context);
    }

    public static boolean isLOLLIPOPAboveVersion() {
        if (Build.VERSION.SDK_INT >= 21) {
            return true;
        }
        return false;
    }

    /**
     * Runs r inline when already on the main thread and otherwise posts it. Off the main thread
     * the call therefore returns before r has run; a null runnable is ignored.
     */
    public static void runOnMain(Runnable r) {
        if (r == null) {
            return;
        }
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mHandler.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Returns "" when no activity is stored or the package lookup throws.
     */
    public static String getPkgName() {
        if (mActivity == null) {
            return "";
        }
        try {
            PackageManager packageManager = mActivity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mActivity.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            return "";
        }
    }
}
