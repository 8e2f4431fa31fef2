/*
 * Runs a batch of reflective method calls, described as data, in list order on the current
 * activity's UI thread or on a new thread. Each MSDKFunction names either a static method by class
 * name or an instance method on a target object. Its arguments come as class-name/value pairs
 * (MSDKRealObject) or as nicknames (MSDKHandleObject) that refer to an earlier call's saved
 * result. Each batch run gets its own fresh nickname-to-result map, so results pass only to later
 * calls in the same batch. Lookup and invocation errors that invoke catches are logged and end
 * only that call.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import android.app.Activity;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

// Function Tools
public class FuncUtils {

    @Keep
    @SuppressWarnings("unused")
    public static void runOnUiThread(final ArrayList<MSDKFunction> functions) {

        // The current activity is used without a null check. On the UI thread the batch runs at
        // once; otherwise it is posted and runs after this method returns.
        Activity activity = MSDKPlatform.getActivityCur();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fresh cache per batch: nicknames saved by one call are visible only to later
                // calls in this list.
                HashMap<String, MSDKRealObject> cache = new HashMap<>();
                for (MSDKFunction function: functions) {
                    function.invoke(cache);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public static void runOnNewThread(final ArrayList<MSDKFunction> functions) {
        // Each call starts its own thread, so separate batches can run at the same time, each with
        // its own cache.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, MSDKRealObject> cache = new HashMap<>();
                for (MSDKFunction function: functions) {
                    function.invoke(cache);
                }
            }
        }).start();
    }

    // 根据类名获取Class，基本类型单独处理
    private static Class getClassByName(String clzName) throws ClassNotFoundException {
        Class clz = null;
        // Primitive names are mapped by hand because Class.forName can't load them. Other names
        // must be binary names such as "java.lang.String" or "[I" for int[].
        switch (clzName) {
            case "byte": clz = byte.class; break;
            case "boolean": clz = boolean.class; break;
            case "char": clz = char.class; break;
            case "short": clz = short.class; break;
            case "int": clz = int.class; break;
            case "long": clz = long.class; break;
            case "float": clz = float.class; break;
            case "double": clz = double.class; break;
            default:
                clz = Class.forName(clzName);
                break;
        }

        return clz;
    }

    /**
     * 用以描述function argument和return值
     */
    private abstract static class MSDKBaseObject {

        /**
         * Set by each subclass constructor; invoke reads it to decide which subclass to cast to.
         */
        private ObjectType objectType;

        public MSDKBaseObject(ObjectType objectType) {
            this.objectType = objectType;
        }
    }

    /**
     * function类型（静态还是对象）
     */
    private enum FunctionType {
        _static,
        _object,
    }

    /**
     * 用以描述值类型（引用还是实在内容）
     */
    private enum ObjectType {
        object,
        handle,
    }

    /**
     * 用以描述对象
     */
    public static class MSDKRealObject extends MSDKBaseObject {

        /**
         * Used as the exact parameter type in getMethod. An int parameter needs "int" even though
         * object holds an Integer, which Method.invoke unboxes.
         */
        public String className;
        public Object object;

        public MSDKRealObject(String className, Object obj) {
            super(ObjectType.object);
            this.className = className;
            this.object = obj;
        }
    }

    /**
     * 用以表示句柄
     */
    public static class MSDKHandleObject extends MSDKBaseObject {

        /**
         * Looked up in the batch cache only when invoke runs, not when the handle is built.
         */
        public String nickName;

        public MSDKHandleObject(String nickName) {
            super(ObjectType.handle);
            this.nickName = nickName;
        }
    }

    /**
     * 用以描述function调用事件
     */
    public abstract static class MSDKFunction {

        private MSDKBaseObject msdkObject; // 如果是对象方法的话，非null
        private Class clazz; // 如果是static方法的话，非null
        private String methodName;
        private ArrayList<MSDKBaseObject> argArray;
        private FunctionType functionType;
        /**
         * Null or empty means the return value is not saved.
         */
        private String returnObjNickName;

        /**
         * Instance-call form: the target is resolved at invoke time, and clazz is taken from its
         * runtime class then.
         */
        public MSDKFunction(MSDKBaseObject msdkObject, String methodName, ArrayList<MSDKBaseObject> argArray, String returnObjNickName) {
            this.msdkObject = msdkObject;
            this.methodName = methodName;
            this.argArray = argArray;
            this.functionType = FunctionType._object;
            this.returnObjNickName = returnObjNickName;
        }

        /**
         * Static-call form. An unknown class name is logged and leaves clazz null, so invoke
         * returns without calling anything; an empty name does the same without a log.
         */
        public MSDKFunction(String clzName, String methodName, ArrayList<MSDKBaseObject> argArray, String returnObjNickName) {
            if (!TextUtils.isEmpty(clzName)) {
                try {
                    this.clazz = FuncUtils.getClassByName(clzName);
                } catch (ClassNotFoundException ex) {
                    MSDKLog.e("", "MSDKFunction with error: " + ex.getMessage());
                }
            }
            this.methodName = methodName;
            this.argArray = argArray;
            this.functionType = FunctionType._static;
            this.returnObjNickName = returnObjNickName;
        }

        /**
         * Resolves the target and each argument, finds a public method by exact parameter types,
         * calls it, and saves the result under returnObjNickName if that is set.
         */
        public void invoke(HashMap<String, MSDKRealObject> cache) {
            try {
                Object thisObject = null;
                if (this.functionType == FunctionType._static) {
                    if (clazz == null) {
                        return;
                    }
                } else {
                    if (msdkObject == null) {
                        return;
                    }
                    if (msdkObject.objectType == ObjectType.handle) {
                        MSDKHandleObject handleObject = (MSDKHandleObject) msdkObject;
                        MSDKRealObject cached = cache.get(handleObject.nickName);
                        // A nickname missing from the cache, or cached with a null value, leaves
                        // thisObject null, so the call is skipped silently.
                        thisObject = cached == null ? null : cached.object;
                    } else {
                        MSDKRealObject realObj = (MSDKRealObject) msdkObject;
                        thisObject = realObj.object;
                    }
                    if (thisObject == null) {
                        return;
                    }
                    // clazz is replaced by the target's runtime class on every run, so the method
                    // is looked up on that class.
                    clazz = thisObject.getClass();
                }

                // Both arrays are sized from argArray, so it must be non-null; an empty list
                // selects a no-argument method.
                Class[] clzArray = new Class[argArray.size()];
                Object[] argObjArray = new Object[argArray.size()];
                int i = 0;
                for (MSDKBaseObject baseObj: argArray) {
                    if (baseObj.objectType == ObjectType.handle) {
                        MSDKHandleObject handleObject = (MSDKHandleObject) baseObj;
                        // The nickname must already be in the cache. A missing entry makes invoke
                        // return without calling anything.
                        MSDKRealObject realObj = cache.get(handleObject.nickName);
                        if (realObj == null) {
                            MSDKLog.e("", "invoke with error: no cached value for " + handleObject.nickName);
                            return;
                        }
                        // A cached className is the declared return type of the call that produced
                        // it, e.g. "java.lang.String", so it matches a parameter of that same
                        // type.
                        clzArray[i] = FuncUtils.getClassByName(realObj.className);
                        argObjArray[i] = realObj.object;
                    } else {
                        MSDKRealObject realObj = (MSDKRealObject) baseObj;
                        clzArray[i] = FuncUtils.getClassByName(realObj.className);
                        argObjArray[i] = realObj.object;
                    }
                    i++;
                }

                // getMethod finds only public methods, inherited ones included, whose parameter
                // types equal clzArray exactly; a subtype's name won't match a supertype
                // parameter.
                Method method = clazz.getMethod(methodName, clzArray);
                // For a static method thisObject stays null, which Method.invoke ignores.
                Object retObj = method.invoke(thisObject, argObjArray);

                if (!TextUtils.isEmpty(returnObjNickName)) {
                    // Saves the declared return type, not retObj's runtime type; a void method
                    // saves "void" with a null value.
                    MSDKRealObject realObject = new MSDKRealObject(method.getReturnType().getName(), retObj);
                    // Reusing a nickname replaces the earlier value for all later calls.
                    cache.put(returnObjNickName, realObject);
                }

            } catch (ClassNotFoundException ex) {
                MSDKLog.e("", "invoke with error: " + ex.getMessage());
            } catch (NoSuchMethodException ex) {
                MSDKLog.e("", "invoke with error: " + ex.getMessage());
            } catch (IllegalAccessException ex) {
                MSDKLog.e("", "invoke with error: " + ex.getMessage());
            } catch (InvocationTargetException ex) {
                // An exception thrown inside the called method arrives here wrapped in
                // InvocationTargetException.
                MSDKLog.e("", "invoke with error: " + ex.getMessage());
            }
        }
    }

    /**
     * 用以传递
     */
    public static class MSDKObjectFunction extends MSDKFunction {

        /**
         * MSDKFunction is abstract, so callers create this subclass to build an instance call.
         */
        public MSDKObjectFunction(MSDKBaseObject msdkObject, String methodName, ArrayList<MSDKBaseObject> argArray, String returnObjNickName) {
            super(msdkObject, methodName, argArray, returnObjNickName);
        }
    }

    /**
     * 用以传递
     */
    public static class MSDKStaticFunction extends MSDKFunction {

        /**
         * Concrete subclass that builds a static call through the class-name constructor.
         */
        public MSDKStaticFunction(String clzName, String methodName, ArrayList<MSDKBaseObject> argArray, String returnObjNickName) {
            super(clzName, methodName, argArray, returnObjNickName);
        }

    }
}
