/*
 * Connects Android activity lifecycle events to the JS layer and keeps a static, lock-guarded
 * cache of lifecycle methods and their parameter maps. Callers add entries with cacheMethod, read
 * them by numeric method id with getParameterObject or getParameterLong, and drop them with
 * removeParams. When the library reports it has loaded, the static listener sends each cached
 * method id to JS under "android-lifecycle", while notifyLifeCycleEvent sends one directly but
 * only once loading is done. Each instance registers a LifeCycleNative with the dispatcher
 * singleton, and initialize hooks activity events either through lifecycle callbacks or by
 * swapping the Instrumentation. The exec methods forward host activity events to the dispatcher.
 */
package com.syrotro.gcloud.msdk.pelronix.core.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.syrotro.gcloud.msdk.core.interfaces.ILifeCycle;
import com.syrotro.gcloud.msdk.pelronix.core.tools.JSMessageDefine;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXInit;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MSDKPIXLifeCycleManager  {

    private static final String KEY_MESSAGE = "message";
    private static final String KEY_METHODID = "methodID";
    private static final String LIFECYCLE_TAG = "LifeCycle";
    /**
     * Static and set only by initialize on API 14 and above, so once it is non-null any later
     * initialize call, from any instance, skips registering again.
     */
    public static MSDKPIXActivityLifeCycleCallback mMSDKPIXActivityLifeCycleCallback=null;
    /**
     * Keyed by the lifecycle enum, so caching the same method again replaces its params but keeps
     * its first insertion position, which is the order the load listener replays in.
     */
    private static LinkedHashMap<JSMessageDefine.LifeCycleMethod,HashMap> mCachingMethods=new LinkedHashMap<>();

    private static ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    private static Lock mReadLock = mLock.readLock();
    private static Lock mWriteLock= mLock.writeLock();

    private ILifeCycle iLifeCycle = new LifeCycleNative();

    static {
        // When the library finishes loading, every cached lifecycle method is replayed to JS in
        // insertion order.
        MSDKPIXInit.registerLibLoadListener(new MSDKPIXInit.LibLoadListener() {
            @Override
            public void onLibLoaded() {
                // The ids are copied into this local list under the read lock and sent after
                // unlocking, so the lock covers only the map read and not the JS sends.
                ArrayList<HashMap<String,String>> tmpArr = new ArrayList<>();

                // 缓存加入到 js 发送队列
                mReadLock.lock();
                Iterator iter = mCachingMethods.keySet().iterator();
                while (iter.hasNext()){
                    JSMessageDefine.LifeCycleMethod method = (JSMessageDefine.LifeCycleMethod) iter.next();
                    HashMap<String,String> params = new HashMap<>();
                    // Only the enum's numeric value goes out, not the cached params; that number
                    // is the id getParameterObject and removeParams match against.
                    params.put(KEY_METHODID ,String.valueOf(method.getValue()));
                    params.put(KEY_MESSAGE, "java lifecycle notification");
                    tmpArr.add(params);
                }
                mReadLock.unlock();

                for (HashMap<String,String> params:tmpArr) {
                    MSDKPIXMessageUtils.sendMsgToJs("","android-lifecycle",params); // 通知 JS 层接收
                }
            }
        });
    }

    public void initialize(Activity activity) {

        // ICE_CREAM_SANDWICH is API 14, the first level with
        // Application.registerActivityLifecycleCallbacks; older levels fall back to the reflective
        // Instrumentation swap.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if(mMSDKPIXActivityLifeCycleCallback==null)
            {
                mMSDKPIXActivityLifeCycleCallback = new MSDKPIXActivityLifeCycleCallback();
                activity.getApplication().registerActivityLifecycleCallbacks(mMSDKPIXActivityLifeCycleCallback);
            }
        }else {
            replaceInstrumentation(activity);
        }


        mWriteLock.lock();
        if(mCachingMethods==null){
            mCachingMethods = new LinkedHashMap<>();
        }
        mWriteLock.unlock();
    }

    /**
     * Scans the keys in insertion order and returns the value for key from the first entry whose
     * method value equals methodID and whose map holds a non-null value for it, otherwise null;
     * the read lock is released on both the early return and the fall-through.
     */
    public static Object getParameterObject(String key, long methodID)  {
        Object value=null;

        mReadLock.lock();
        Iterator iter = mCachingMethods.keySet().iterator();
        while (iter.hasNext()){
            JSMessageDefine.LifeCycleMethod item = (JSMessageDefine.LifeCycleMethod) iter.next();

            if(item.getValue()==methodID){
                HashMap map = mCachingMethods.get(item);
                if(map.get(key)!=null){
                    value = map.get(key);
                    mReadLock.unlock();
                    return value;
                }
            }
        }
        mReadLock.unlock();

        return value;

    }

    /**
     * Expects the cached value to be an Integer and widens it; for example params {"code": 5}
     * cached under a method whose value is 3 gives getParameterLong("code", 3) == 5L.
     */
    public static long getParameterLong(String key, long methodID) {
        Integer val = (Integer)getParameterObject(key,methodID);
        return val.longValue();
    }

    public static void removeParams(long methodID){
        mWriteLock.lock();
        // Removal goes through iter.remove so the map can be changed while it is being walked
        // without a ConcurrentModificationException; every entry whose value matches is removed,
        // not just the first.
        Iterator iter = mCachingMethods.entrySet().iterator();
        while (iter.hasNext()){
            Map.Entry pair  = (Map.Entry) iter.next();
            JSMessageDefine.LifeCycleMethod item = (JSMessageDefine.LifeCycleMethod)pair.getKey();
            if(item.getValue()==methodID){
                iter.remove();
            }
        }
        mWriteLock.unlock();
    }

    /**
     * A later call for the same method replaces its params; nothing here removes entries, so they
     * stay until removeParams drops them.
     */
    public static void cacheMethod(final JSMessageDefine.LifeCycleMethod method, final HashMap params) {
        mWriteLock.lock();
        mCachingMethods.put(method,params);
        mWriteLock.unlock();
    }

    /**
     * Each new instance registers its own LifeCycleNative, so constructing two managers registers
     * two listeners with the same dispatcher.
     */
    public MSDKPIXLifeCycleManager()
    {
        MSDKPIXLifeCycleDispatcher.getInstance().registerLifeCycle(iLifeCycle);
    }

    public void execOnActivityResult(final int requestCode, final int resultCode, final Intent data) {
        MSDKPIXLifeCycleDispatcher.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The dispatcher gets onCreate first and then onReceiveIntent for the same intent;
     * execOnNewIntent follows the same order.
     */
    public void execOnCreate(Intent intent) {
        MSDKPIXLifeCycleDispatcher.getInstance().onCreate(intent);
        didReceiveIntent(intent);
    }

    public void execOnNewIntent(final Intent intent) {
        MSDKPIXLifeCycleDispatcher.getInstance().onNewIntent(intent);
        didReceiveIntent(intent);
    }

    public void execOnRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        MSDKPIXLifeCycleDispatcher.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void didReceiveIntent(Intent intent) {
        MSDKPIXLifeCycleDispatcher.getInstance().onReceiveIntent(intent);
    }
    /**
     * Puts the new Instrumentation both into the activity's own mInstrumentation field and into
     * the process ActivityThread's, so both refer to the same object.
     */
    private void replaceInstrumentation(Activity activity) {
        MSDKInstrumentation newInstrumentation = new MSDKInstrumentation(activity);

        //初始化设置
        setFieldValue(activity,newInstrumentation);

        //替换新的Instrumentation
        try {
            Class<?> acThreadClass = Class.forName("android.app.ActivityThread");
            Method currentAcThreadMethod = acThreadClass.getDeclaredMethod("currentActivityThread");
            // currentActivityThread is static, hence the null receiver; any reflection failure is
            // only logged, and the activity's field may already have been replaced by then.
            Object currentAcThreadObj = currentAcThreadMethod.invoke(null);

            Field newInstrumentationField = acThreadClass.getDeclaredField("mInstrumentation");
            newInstrumentationField.setAccessible(true);
            newInstrumentationField.set(currentAcThreadObj, newInstrumentation);
        } catch (Exception e) {
            Log.e(LIFECYCLE_TAG, "Lifecycle replaceInstrumentation"+e.getMessage());
        }
    }

    /**
     * Walks from the runtime class up through superclasses and returns the first class's declared
     * mInstrumentation field, or null if none is found before Object.
     */
    private Field getDeclaredField(Object obj) {
        Field field = null;
        Class<?> clazz =obj.getClass();
        while (clazz != Object.class){
            try {
                field = clazz.getDeclaredField("mInstrumentation");
                return field;
            } catch (Exception e) {
            }
            clazz = clazz.getSuperclass();
        }
        return field;
    }

    /**
     * Failures are logged rather than thrown, so replaceInstrumentation still goes on to the
     * ActivityThread step.
     */
    private void setFieldValue(Object obj,Object newValue){
        try {
            Field instrumentationField=getDeclaredField(obj);
            if(instrumentationField!=null){
                instrumentationField.setAccessible(true);
                instrumentationField.set(obj, newValue);
            }else {
                Log.e(LIFECYCLE_TAG, "unknown error occur while getDeclaredField");
            }
        } catch (Exception e) {
            Log.e(LIFECYCLE_TAG, e.getMessage());
        }
    }

    /**
     * Before the library has loaded, the event is dropped here and not cached; only entries added
     * through cacheMethod are replayed by the load listener.
     */
    public static void notifyLifeCycleEvent(final JSMessageDefine.LifeCycleMethod method){
        if(MSDKPIXInit.isLoadLibDone()){
            HashMap<String,String> params = new HashMap<>();
            params.put(KEY_METHODID,String.valueOf(method.getValue()));
            params.put(KEY_MESSAGE, "java lifecycle notification");
            MSDKPIXMessageUtils.sendMsgToJs("","android-lifecycle",params); // 通知 JS 层接收
        }
    }

}
