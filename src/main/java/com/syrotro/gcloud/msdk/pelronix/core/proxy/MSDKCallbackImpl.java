/*
 * Builds a java.lang.reflect.Proxy for the interface named by classPath, with calls routed to an
 * MSDKCallbackProxy carrying customName and seqID; if loading or proxying fails, it prints the
 * stack trace and returns null.
 */
package com.syrotro.gcloud.msdk.pelronix.core.proxy;

import java.lang.reflect.Proxy;

public class MSDKCallbackImpl {

    public String classPath ;

    MSDKCallbackImpl(String path) {
        classPath = path;
    }

    public static Object CreateCallback(String classPath, String customName, String seqID)
    {
        Object callbackObj=null;
        try {
            Class callbackClazz = Class.forName(classPath);
            callbackObj = Proxy.newProxyInstance(callbackClazz.getClassLoader(),new Class[]{callbackClazz},new MSDKCallbackProxy(customName,seqID));
        }catch (Exception err)
        {
            err.printStackTrace();
        }

        return callbackObj;
    }
}
