/*
 * Bridges to an optional PxEntryLite module that is reached only by reflection. The static
 * initializer loads the module's classes and registers a dynamic-proxy listener with it. openUrl
 * then passes the current activity and a URL to the module on the UI thread. Results from the
 * listener become MSDKPxVMRet objects, sent both to the observer set by setPxViewObserver and to
 * native code through pxVMCallback. Failures before the module is reached go to the observer only.
 */
package com.syrotro.gcloud.msdk.api.pxvm;

import android.app.Activity;
import android.os.Looper;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.vm.PxVMUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

public class MSDKPxVM {
    /**
     * Both class fields stay null if loading fails, and openUrlOnUiThread checks them to decide
     * whether the module is there.
     */
    private static Class pxEntryLiteClazz = null;
    private static Class iPxEntryLiteListenerClazz = null;
    /**
     * A single observer; setting a new one replaces the old one. When it is null, results still
     * reach native code.
     */
    private static MSDKPxVMObserver globalObserver;

    private static final String PX_ENTRY_LITE_CLASSPATH = "com.pelronix.entrylite.PxEntryLite";
    private static final String I_PX_ENTRY_LITE_LISTENER_CLASSPATH = "com.pelronix.entrylite.IPxEntryLiteListener";
    private static final String METHOD_SET_ACTIVITY = "SetActivity";
    private static final String METHOD_OPEN_URL = "OpenUrl";
    private static final String METHOD_SET_EVENT_LISTENER = "SetEventListener";

    private static final String JSON_KEY_CODE = "code";

    private static class MSDKPxEntryLiteListener extends MSDKIPxEntryListenerProxy {
        @Override
        public void OnResult(int requestId, String message) {
            // The 9999 defaults stay unless the message parses with "code" 0. E.g. {"code":0}
            // gives retCode 0 and thirdCode 0; {"code":5} or no code keeps 9999; unparseable text
            // keeps 9999 and puts the exception text in thirdMsg.
            int retCode = 9999;
            int thirdCode = 9999;
            String thirdMsg = "";
            try {
                JSONObject jsObject = new JSONObject(message);
                int pxEntryRetCode = jsObject.optInt(JSON_KEY_CODE, -1);

                if (0 == pxEntryRetCode) {
                    retCode = 0;
                    thirdCode = 0;
                }
            } catch (Exception e) {
                thirdMsg = e.toString();
            }

            MSDKPxVMRet ret = new MSDKPxVMRet(1511, retCode, thirdCode, thirdMsg);
            ret.requestId = requestId;
            ret.message = (null == message) ? "" : message;
            if (null != globalObserver) {
                globalObserver.onPxVMRetNotify(ret);
            }
            // Native code gets each result, whether or not an observer is set.
            pxVMCallback(ret);
        }
    }

    // 通过反射向PxEntryLite注册事件回调
    static {
        // Runs once, when the class is initialized. Any failure is logged and swallowed so the
        // class still loads, so the listener may not be registered. SetEventListener is static,
        // hence the null target.
        try {
            pxEntryLiteClazz = Class.forName(PX_ENTRY_LITE_CLASSPATH);
            iPxEntryLiteListenerClazz = Class.forName(I_PX_ENTRY_LITE_LISTENER_CLASSPATH);
            Method method_SetEventListener = pxEntryLiteClazz.getMethod(METHOD_SET_EVENT_LISTENER, iPxEntryLiteListenerClazz);
            Object callback = Proxy.newProxyInstance(MSDKPxVM.class.getClassLoader(), new Class[]{iPxEntryLiteListenerClazz}, new MSDKPxEntryLiteListener());
            method_SetEventListener.invoke(null, callback);
        } catch (Exception e) {
            MSDKLog.e("", e.toString());
        }
    }

    /*
     * 在UI线程中通过PxEntryLite打开url
     */
    public static void openUrl(final String url) {
        // With no current activity the call returns without telling the observer or native code.
        final Activity activity = MSDKPlatform.getActivityCur();
        if (null == activity) {
            return;
        }
        // Already on the main thread it calls directly; otherwise it posts the call to the
        // activity's UI thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            openUrlOnUiThread(activity, url);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openUrlOnUiThread(activity, url);
                }
            });
        }
    }

    public static void setPxViewObserver(MSDKPxVMObserver pxVMObserver){
        MSDKPxVM.globalObserver= pxVMObserver;
    }

    private static void openUrlOnUiThread(Activity activity, String url) {
        // A missing module is reported with code 9 and nothing is invoked.
        if (null == pxEntryLiteClazz || null == iPxEntryLiteListenerClazz) {
            if (null != globalObserver) {
                globalObserver.onPxVMRetNotify(new MSDKPxVMRet(1511,
                        9, 9,
                        "can not found PxEntryLite module"));
            }
            return;
        }

        try {
            // The activity is set before OpenUrl is called. An exception from checkPxEnv or either
            // call is reported with code 3; errors thrown inside the module arrive wrapped in
            // InvocationTargetException, so the message shows the wrapper.
            PxVMUtils.checkPxEnv();
            Method method_SetActivity = pxEntryLiteClazz.getMethod(METHOD_SET_ACTIVITY, Activity.class);
            Method method_OpenUrl = pxEntryLiteClazz.getMethod(METHOD_OPEN_URL, String.class);
            method_SetActivity.invoke(null, activity);
            method_OpenUrl.invoke(null, url);
        } catch (Exception e) {
            if (null != globalObserver) {
                globalObserver.onPxVMRetNotify(new MSDKPxVMRet(1511,
                        3, 3, e.toString()));
            }
        }
    }

    /**
     * Implemented in native code; it throws UnsatisfiedLinkError if no loaded library provides it.
     */
    private static native void pxVMCallback(MSDKPxVMRet pxVMRet);
}
