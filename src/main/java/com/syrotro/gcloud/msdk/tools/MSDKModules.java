package com.syrotro.gcloud.msdk.tools;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Creates module instances by class name through reflection and caches them in a static map shared
 * by all callers, keyed only by the class name.
 */
public class MSDKModules {

    private static HashMap<String, Object> mModules = new HashMap<>();

    private MSDKModules() {}

    public static MSDKModules getInstance() {
        return MSDKModules.Holder.instance;
    }

    private static final class Holder {
        static final MSDKModules instance = new MSDKModules();
    }


    /**
     * Get instance of channel
     *
     * @param clzz  class
     * @param client   the given module to find custom implements
     * @param seqId    sequence id passed to the module constructor
     * @param isCache   whether to cache instance object
     */
    public <T> T getChannelInstance(Class<?> clzz, String client, String seqId, boolean isCache) {
        T obj;
        try {
            // Class.cast throws when the module is of another type, which gives null here. A null
            // module passes through as null.
            obj = (T) clzz.cast(getModule(client, seqId, isCache));
        } catch (ClassCastException ex) {
            MSDKLog.e("", "Get '" + clzz.getName() + "' instance failed : " + ex.getMessage());
            obj = null;
        }
        return obj;
    }

    /**
     * Get instance of channel
     *
     * @param clzz  class
     * @param client   the given module to find custom implements
     */
    public <T> T getChannelInstance(Class<?> clzz, String client) {
        T obj;
        try {
            obj = (T) clzz.cast(getModule(client));
        } catch (ClassCastException ex) {
            MSDKLog.e("", "Get '" + clzz.getName() + "' instance failed : " + ex.getMessage());
            obj = null;
        }
        return obj;
    }

    /**
     * get client module
     *
     * @param client   the given module to find custom implements
     * @return module
     */
    public Object getModule(String client) {
        MSDKLog.d("", "try to get module : " + client);
        Object obj = mModules.get(client);
        if (obj == null) {
            Constructor[] constructors = null;
            try {
                Class<?> clazz = Class.forName(client);
                constructors = clazz.getDeclaredConstructors();
                // Uses whichever constructor reflection lists first and calls it with no
                // arguments. It fails unless that constructor takes none; the failure is logged
                // and null is returned.
                if(constructors[0] != null) {
                    // Lets private constructors be called; the flag is reset to false in finally.
                    constructors[0].setAccessible(true);
                    obj = constructors[0].newInstance();
                }
            } catch (Exception ex) {
                MSDKLog.w("", "can't get instance of '" + client + "' : " + ex.getMessage());
                if(ex instanceof InvocationTargetException && ((InvocationTargetException) ex).getTargetException() != null) {
                    MSDKLog.e("", "target exception : " + ((InvocationTargetException) ex).getTargetException().getMessage());
                }
            } finally {
                if(constructors != null && constructors[0] != null) {
                    constructors[0].setAccessible(false);
                }
                // Only successful instances are cached, so a class that failed is tried again on
                // the next call.
                if(obj != null) {
                    mModules.put(client, obj);
                }
            }
        }
        return obj;
    }

    /**
     * get client module
     *
     * @param client   the given module to find custom implements
     * @param seqId    sequence id passed to the module constructor
     * @param isCache  whether to cache instance object
     * @return module
     */
    public Object getModule(String client, String seqId, boolean isCache) {
        MSDKLog.d("", "try to get module : " + client);
        // The lookup ignores seqId, so a cached instance built with another seqId is returned as
        // is.
        Object obj = mModules.get(client);
        if (obj == null) {
            Constructor constructor = null;
            try {
                Class<?> clazz = Class.forName(client);
                // Needs a constructor taking exactly one String. If none exists this throws and
                // null is returned.
                constructor = clazz.getDeclaredConstructor(String.class);
                if(constructor != null) {
                    constructor.setAccessible(true);
                    obj = constructor.newInstance(seqId);
                }
            } catch (Exception ex) {
                MSDKLog.e("", "can't get instance of '" + client + "' : " + ex.getMessage());
                if(ex instanceof InvocationTargetException && ((InvocationTargetException) ex).getTargetException() != null) {
                    MSDKLog.e("", "target exception : " + ((InvocationTargetException) ex).getTargetException().getMessage());
                }

            } finally {
                if(constructor != null) {
                    constructor.setAccessible(false);
                }
                // With isCache false, every call builds a new instance unless one was already
                // cached earlier.
                if(obj != null && isCache) {
                    mModules.put(client, obj);
                }
            }
        }
        return obj;
    }
}
