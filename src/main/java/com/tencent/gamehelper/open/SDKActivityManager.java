/*
 * Tracks live activities by listening to lifecycle callbacks and answers which activity is
 * current. Activities are added on creation and removed on destruction, so the last entry is the
 * most recently created one still alive. When the list is empty, a reflection lookup on game
 * engine player classes is tried instead.
 */
package com.tencent.gamehelper.open;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activity堆栈管理类，监听所有Activity生命周期；
 * 同时提供一些接口获得处于栈顶的Activity，给外抛使用；
 */
public class SDKActivityManager implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "GameActivityManager";
    /**
     * Static, so every instance shares one list. The copy-on-write list gives readers a stable
     * snapshot while other threads add or remove entries.
     */
    private static final List<Activity> mActivityStack = new CopyOnWriteArrayList<Activity>();

    public static Activity _getCurrentActivity() {
        try {
            // The second engine class is tried only when this class is absent. If this class
            // exists but its field is null, the method returns null without trying the fallback.
            Class _unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Field _topActivity = _unityPlayer.getField("currentActivity");
            Activity _activity = (Activity) _topActivity.get(null);
            if (_activity != null) {
                return _activity;
            }
        } catch (ClassNotFoundException e) {
            // 不是Unity平台
            try {
                Class _ue4Player = Class.forName("com.epicgames.ue4.GameActivity");
                // Read through getDeclaredField and setAccessible, so the field need not be
                // public.
                Field _topActivity = _ue4Player.getDeclaredField("_activity");
                _topActivity.setAccessible(true);
                Activity _activity = (Activity) _topActivity.get(null);
                if (_activity != null) {
                    return _activity;
                }
            } catch (Exception ee) {
                // 获取失败
                CampLog.d(TAG, "获取GameActivity._activity失败: " + ee.getMessage());
            }
        } catch (Exception e) {
            CampLog.d(TAG, "获取UnityPlayer.currentActivity失败: " + e.getMessage());
        }
        return null;
    }

    /**
     * 获得栈顶的Activity；栈为空时尝试通过反射获取游戏引擎的当前Activity，可能返回null
     */
    public static Activity getCurrentActivity() {
        // Creation order, not focus, decides the result: an activity created earlier but brought
        // to the front later is not the one returned.
        Activity[] snapshot = mActivityStack.toArray(new Activity[0]);
        if (snapshot.length == 0) {
            return _getCurrentActivity();
        }
        return snapshot[snapshot.length - 1];
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mActivityStack.add(activity);
        CampLog.i(TAG,"onActivityCreated new activity is:" + activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mActivityStack.remove(activity);
        CampLog.i(TAG,"onActivityDestroyed activity is:" + activity.getClass().getName());
    }
}
