/*
 * Loads the PxExtJava native library once, when the class initializes, and declares the native
 * entry points for posting messages, invoking listeners and reading listener results. The
 * px-prefixed wrappers call the matching native method and log any Exception instead of passing it
 * to the caller.
 */
package com.pelronix;

import android.util.Log;

public class PxNative {

    /**
     * Log tag shared by every log line in this class.
     */
    private static String Tag = "Tag pelronix PxExtJava PxNative";

    static {
        // A load failure is only logged, so class initialization still succeeds. Later native
        // calls then throw UnsatisfiedLinkError, which is an Error and is not caught by the catch
        // (Exception) blocks below.
        try {
            System.loadLibrary("PxExtJava");
        } catch ( UnsatisfiedLinkError e) {
            Log.e(Tag,e.toString());
            Log.e(Tag,"PxExtJava library not loaded and required!");
        }
    }

    private static PxNative instance = null;
    /**
     * Lazily creates the instance on the first call and returns that same object on later calls.
     */
    public static PxNative getInstance() {
        if (instance == null) {
            instance = new PxNative();
        }
        return instance;
    }

    private static String PxExt_Version = "0.2.0";
    public static String Version() { return PxExt_Version; }

    /**
     * Always returns 0.
     */
    public static int pxInvokeResultType() {
        return 0;
    }

    public static native void nativePostMessage(int nArg1, int nArg2, String str);
    public static native void nativeListenerInvoke(String str_listener_name, String str_fun_name, int n_param_count, String str_param, Object[] objs, Object[] obj_name, int n_obj_count);

    public static native boolean nativeListenerResultBoolean();
    public static native double nativeListenerResultNumber();
    public static native String nativeListenerResultString();
    public static native Object nativeListenerResultObject();

    /**
     * Forwards to nativePostMessage and logs a thrown Exception rather than rethrowing it.
     */
    public static void pxPostMessage(int nArg1, int nArg2, String message) {
        try{
            nativePostMessage(nArg1, nArg2, message);
        }catch (Exception e){
            e.printStackTrace();
            Log.e(Tag,"PxExtJava library call nativePostMessage exception");
        }
    }
    /**
     * Forwards every argument unchanged to nativeListenerInvoke and logs a thrown Exception rather
     * than rethrowing it.
     */
    public static void pxListenerInvoke(String str_listener_name, String str_fun_name, int n_param_count, String str_param, Object[] objs, Object[] obj_name, int n_obj_count) {
        try{
            nativeListenerInvoke(str_listener_name, str_fun_name, n_param_count, str_param, objs, obj_name, n_obj_count);
        }catch (Exception e){
            e.printStackTrace();
            Log.e(Tag,"PxExtJava library call pxListenerInvoke exception");
        }
    }
}
