/*
 * Singleton fan-out point for activity events. Each on* method walks the registered ILifeCycle
 * list under a shared read lock, calling the matching callback in registration order and skipping
 * null entries. It then stores that call's arguments through MSDKPIXLifeCycleManager.cacheMethod
 * and afterwards calls notifyLifeCycleEvent with the same method constant. Registration takes the
 * write lock, and listeners are never removed. onReceiveIntent is the only event that skips the
 * listeners.
 */
package com.syrotro.gcloud.msdk.pelronix.core.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syrotro.gcloud.msdk.core.interfaces.ILifeCycle;
import com.syrotro.gcloud.msdk.pelronix.core.tools.JSMessageDefine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 分发相关的activity 的生命周期函数给已注册的 ILifeCycle，并通知 MSDKPIXLifeCycleManager
 */
public class MSDKPIXLifeCycleDispatcher {

    private static final String TAG = "LifeCycleDispatcher";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile MSDKPIXLifeCycleDispatcher instance;

    /**
     * Guarded by the static read/write lock; may hold duplicates and nulls, since
     * registerLifeCycle adds whatever it is given.
     */
    private ArrayList<ILifeCycle> lifeCycles;

    /**
     * Static lock shared by the single instance: many dispatches can iterate at once, while a
     * registration waits until every reader has finished.
     */
    private static ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    private static Lock      mReadLock = mLock.readLock();
    private static Lock      mWriteLock = mLock.writeLock();

    /**
     * 获取单例对象
     */
    public static MSDKPIXLifeCycleDispatcher getInstance() {
        // The first check skips locking once created; the second, inside the class lock, stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (MSDKPIXLifeCycleDispatcher.class) {
                if (instance == null) {
                    instance = new MSDKPIXLifeCycleDispatcher();
                }
            }
        }
        return instance;
    }


    /**
     * 初始化
     */
    private MSDKPIXLifeCycleDispatcher() {
        this.lifeCycles = new ArrayList();
    }

    /**
     * 注册 ILifeCycle
     *
     * @param lifeCycle 需要接收生命周期回调的对象
     */
    public void registerLifeCycle(ILifeCycle lifeCycle) {
        // Waiting for the write lock means no dispatch loop is iterating, so the list never
        // changes mid-loop, which would throw ConcurrentModificationException.
        mWriteLock.lock();
        this.lifeCycles.add(lifeCycle);
        mWriteLock.unlock();
    }

    /**
     * @param intent 启动的 intent，其 extras 分发给各 ILifeCycle 的 onCreate
     */
    public void onCreate(Intent intent) {
        // A null intent still dispatches, handing listeners a null bundle, and the null intent
        // itself is cached.
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
        } else {
            Log.e(TAG, "exec on create Intent is null");
        }

        mReadLock.lock();
        try {
            // A listener exception leaves this loop and skips the caching and notification below;
            // finally only guarantees the read lock is released.
            for (ILifeCycle lifeCycle : lifeCycles) {
                if (lifeCycle != null) {
                    lifeCycle.onCreate(bundle);
                }
            }
        } finally {
            mReadLock.unlock();
        }

        // 同步给 jsb
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("intent", intent);
        // Caching comes before notification in every method, so the stored arguments are already
        // in place when the event for that method constant is sent.
        MSDKPIXLifeCycleManager.cacheMethod(JSMessageDefine.LifeCycleMethod.onCreate, params);
        // 发送消息给 js层
        MSDKPIXLifeCycleManager.notifyLifeCycleEvent(JSMessageDefine.LifeCycleMethod.onCreate);
    }



    /**
     * activity 的 onCreate 回调，bundle 会合并 activity intent 的 extras
     *
     * @param activity
     * @param bundle
     */
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // activity must be non-null, since getIntent is called on it directly.
        Intent intent = activity.getIntent();
        Bundle tmp = null;
        // Merge example: a saved bundle {a=1} plus intent extras {a=2,b=3} becomes {a=2,b=3},
        // because putAll overwrites matching keys and changes the saved bundle in place; with no
        // saved bundle the extras bundle itself is used.
        if (intent != null && (tmp = intent.getExtras()) != null) {
            if (bundle != null) {
                bundle.putAll(tmp);
            } else {
                bundle = tmp;
            }
        }

        mReadLock.lock();
        try {
            for (ILifeCycle lifeCycle : lifeCycles) {
                if (lifeCycle != null) {
                    lifeCycle.onCreate(bundle);
                }
            }
        } finally {
            mReadLock.unlock();
        }

        // 同步给 jsb
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("activity", activity);
        // The merged bundle, not only the saved state, is what gets cached.
        params.put("bundle", bundle);
        MSDKPIXLifeCycleManager.cacheMethod(JSMessageDefine.LifeCycleMethod.onActivityCreated, params);
        // 发送消息给 js层
        MSDKPIXLifeCycleManager.notifyLifeCycleEvent(JSMessageDefine.LifeCycleMethod.onActivityCreated);
    }


    /**
     * activity 的 onstart 回调
     */
    public void onActivityStarted(Activity activity) {
        mReadLock.lock();
        try {
            for (ILifeCycle lifeCycle : lifeCycles) {
                if (lifeCycle != null) {
                    // The activity is not passed to ILifeCycle.onStart; it reaches only the cached
                    // arguments below.
                    lifeCycle.onStart();
                }
            }
        } finally {
            mReadLock.unlock();
        }
        // 同步给 jsb
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("activity", activity);
        MSDKPIXLifeCycleManager.cacheMethod(JSMessageDefine.LifeCycleMethod.onActivityStarted, params);

        // 发送消息给 js层
        MSDKPIXLifeCycleManager.notifyLifeCycleEvent(JSMessageDefine.LifeCycleMethod.onActivityStarted);
    }


    /**
     * activity 的 onresume 回调
     */
    public void onActivityResumed(Activity activity) {
        mReadLock.lock();
        try {
            for (ILifeCycle lifeCycle : lifeCycles) {
                if (lifeCycle != null) {
                    lifeCycle.onResume();
                }
            }
        } finally {
            mReadLock.unlock();
        }

        // 同步给 jsb
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("activity", activity);
        MSDKPIXLifeCycleManager.cacheMethod(JSMessageDefine.LifeCycleMethod.onActivityResumed, params);

        // 发送消息给 js层
        MSDKPIXLifeCycleManager.notifyLifeCycleEvent(JSMessageDefine.LifeCycleMethod.onActivityResumed);
    }


    /**
     * activity  the  onPause 回调
     */
    public void onActivityPaused(Activity activity) {

        mReadLock.lock();
        try {
            for (ILifeCycle lifeCycle : lifeCycles) {
                if (lifeCycle != null) {
                    // Same order as the other events: all listeners first, then cache, then
                    // notify.
                    lifeCycle.onPause();
                }
            }
        } finally {
            mReadLock.unlock();
        }

        // 同步给 jsb
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("activity", activity);
        MSDKPIXLifeCycleManager.cacheMethod(JSMessageDefine.LifeCycleMethod.onActivityPaused, params);

        // 发送消息给 js层
        MSDKPIXLifeCycleManager.notifyLifeCycleEvent(JSMessageDefine.LifeCycleMethod.onActivityPaused);
    }


    /**
     * activity  the  onStop 回调
     */
    public void onActivityStopped(Activity activity) {

        mReadLock.lock();
        try {
            for (ILifeCycle lifeCycle : lifeCycles) {
                if (lifeCycle != null) {
                    lifeCycle.onStop();
                }
            }
        } finally {
            mReadLock.unlock();
        }

        // 同步给 jsb
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("activity", activity);
        MSDKPIXLifeCycleManager.cacheMethod(JSMessageDefine.LifeCycleMethod.onActivityStopped, params);

        // 发送消息给 js层
        MSDKPIXLifeCycleManager.notifyLifeCycleEvent(JSMessageDefine.LifeCycleMethod.onActivityStopped);
    }


    /**
     * activity performed the SaveInstanceState  回调
     */
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        mReadLock.lock();
        try {
            for (ILifeCycle lifeCycle : lifeCycles) {
                if (lifeCycle != null) {
                    // Every listener gets the same bundle instance, so entries one listener adds
                    // are seen by later listeners and by the map cached below.
                    lifeCycle.onSaveInstanceState(bundle);
                }
            }
        } finally {
            mReadLock.unlock();
        }

        // 同步给 jsb
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("activity", activity);
        params.put("bundle", bundle);
        MSDKPIXLifeCycleManager.cacheMethod(JSMessageDefine.LifeCycleMethod.onActivitySaveInstanceState, params);

        // 发送消息给 js层
        MSDKPIXLifeCycleManager.notifyLifeCycleEvent(JSMessageDefine.LifeCycleMethod.onActivitySaveInstanceState);
    }


    /**
     * activity performed the Destroyed  回调
     */
    public void onActivityDestroyed(Activity activity) {
        mReadLock.lock();
        try {
            for (ILifeCycle lifeCycle : lifeCycles) {
                if (lifeCycle != null) {
                    // Listeners stay registered after this call, so a later activity's events
                    // reach them again.
                    lifeCycle.onDestroy();
                }
            }
        } finally {
            mReadLock.unlock();
        }

        // 同步给 jsb
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("activity", activity);
        MSDKPIXLifeCycleManager.cacheMethod(JSMessageDefine.LifeCycleMethod.onActivityDestroyed, params);

        // 发送消息给 js层
        MSDKPIXLifeCycleManager.notifyLifeCycleEvent(JSMessageDefine.LifeCycleMethod.onActivityDestroyed);
    }


    /**
     * activity 的 onActivityResult 回调
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mReadLock.lock();
        try {
            for (ILifeCycle lifeCycle : lifeCycles) {
                if (lifeCycle != null) {
                    // data is passed on and cached as received, including when it is null.
                    lifeCycle.onActivityResult(requestCode, resultCode, data);
                }
            }
        } finally {
            mReadLock.unlock();
        }

        // 同步给 jsb
        HashMap<String, Object> params = new HashMap<String, Object>();
        // requestCode and resultCode are autoboxed to Integer for the Object-valued map.
        params.put("requestCode", requestCode);
        params.put("resultCode", resultCode);
        params.put("intent", data);
        MSDKPIXLifeCycleManager.cacheMethod(JSMessageDefine.LifeCycleMethod.onActivityResult, params);

        // 发送消息给 js层
        MSDKPIXLifeCycleManager.notifyLifeCycleEvent(JSMessageDefine.LifeCycleMethod.onActivityResult);
    }


    /**
     * 只通知js层收到的 intent，不分发给 ILifeCycle
     */
    public void onReceiveIntent(Intent intent) {
        // 同步给 jsb
        HashMap<String, Object> params = new HashMap<String, Object>();
        // No listener loop and no lock here: the intent reaches only the cache and the
        // notification.
        params.put("intent", intent);
        MSDKPIXLifeCycleManager.cacheMethod(JSMessageDefine.LifeCycleMethod.onReceiveIntent, params);

        // 发送消息给 js层
        MSDKPIXLifeCycleManager.notifyLifeCycleEvent(JSMessageDefine.LifeCycleMethod.onReceiveIntent);
    }


    /**
     * 权限申请结果回调
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mReadLock.lock();
        try {
            for (ILifeCycle lifeCycle : lifeCycles) {
                if (lifeCycle != null) {
                    // Listeners receive the raw arrays; only the cached copy below is converted to
                    // lists.
                    lifeCycle.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        } finally {
            mReadLock.unlock();
        }

        // 同步给 jsb
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("requestCode", requestCode);
        // Lists replace the arrays before caching, so permissions [CAMERA] with grantResults [0]
        // are cached as [CAMERA] and [0]; a null array throws here after the listeners have
        // already run.
        ArrayList<String> permissionList = new ArrayList<String>(Arrays.asList(permissions));
        // Capacity is preset to the result count, and the loop boxes each int.
        ArrayList<Integer> grantResultsList = new ArrayList<Integer>(grantResults.length);
        for(int i : grantResults){
            grantResultsList.add(i) ;
        }
        params.put("permissions", permissionList);
        params.put("grantResults", grantResultsList);
        MSDKPIXLifeCycleManager.cacheMethod(JSMessageDefine.LifeCycleMethod.onRequestPermissionsResult, params);

        // 发送消息给 js层
        MSDKPIXLifeCycleManager.notifyLifeCycleEvent(JSMessageDefine.LifeCycleMethod.onRequestPermissionsResult);
    }


    /**
     * activity 的 onNewIntent 回调
     *
     * @param intent 新收到的 intent
     */
    public void onNewIntent(Intent intent) {

        mReadLock.lock();
        try {
            for (ILifeCycle lifeCycle : lifeCycles) {
                if (lifeCycle != null) {
                    // An implementation such as LifeCycleNative ignores an intent without extras,
                    // but the intent is still cached and notified below.
                    lifeCycle.onNewIntent(intent);
                }
            }
        } finally {
            mReadLock.unlock();
        }

        // 同步给 jsb
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("intent", intent);
        MSDKPIXLifeCycleManager.cacheMethod(JSMessageDefine.LifeCycleMethod.onNewIntent, params);

        // 发送消息给 js层
        MSDKPIXLifeCycleManager.notifyLifeCycleEvent(JSMessageDefine.LifeCycleMethod.onNewIntent);
    }

}
