/*
 * Handles calls on callback interface proxies by sending a JS message named customName that
 * carries the invoked method name and is tagged with seqID. The arguments of the latest call are
 * stored in a static map keyed by customName and then method name, guarded by mapLock, for
 * getCallbackArgs to read later. Object methods are answered locally by identity. Other methods
 * return a zero, false or null default, because no real result comes back.
 */
package com.syrotro.gcloud.msdk.pelronix.core.proxy;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MSDKCallbackProxy implements InvocationHandler {

    static final Object mapLock = new Object();
    /**
     * Each invoke replaces the whole inner map for its customName, so only the latest call's
     * method and args are kept; args from an earlier call to a different method are lost.
     */
    static Map<String, Map<String, ArrayList<Object>>> cacheCallbackArgs = new HashMap<>(); // 缓存回调方法的调用参数


    private String customName;
    private String seqID;

    MSDKCallbackProxy(String customName, String seqID) {
        this.customName = customName;
        this.seqID = seqID;
    }

    /**
     * Returns an empty list for an unknown callback name, but null when the name is known and
     * methodName is not the one from its latest call with arguments.
     */
    public static ArrayList<Object> getCallbackArgs(String callbackFullName, String methodName) {
        synchronized (MSDKCallbackProxy.mapLock) {
            Map<String, ArrayList<Object>> callbackData = MSDKCallbackProxy.cacheCallbackArgs.get(callbackFullName);
            if (callbackData == null) {
                return new ArrayList<Object>();
            }

            return callbackData.get(methodName);
        }
    }

    /**
     * Primitive return types get a zero or false value, because a proxy that returns null for a
     * primitive method throws NullPointerException on unboxing; object types and void get null.
     */
    private Object getDefaultValue(Class<?> retClazz) {
        switch (retClazz.getName()) {
            case "byte":
                return (byte)0;
            case "short":
                return (short)0;
            case "int":
                return (int)0;
            case "long":
                return (long)0;
            case "float":
                return (float)0;
            case "double":
                return (double)0;
            case "char":
                return (char)0;
            case "boolean":
                return false;
            default:
                return null;
        }
    }

    /**
     * equals compares by reference, and hashCode uses identityHashCode to stay consistent with it;
     * toString mirrors Object's default class@hex form.
     */
    private Object invokeProxyObjectMethod(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                if (args != null && args.length > 0) {
                    return proxy == args[0] ? true : false;
                } else {
                    return false;
                }

            case "hashCode":
                return System.identityHashCode(proxy);

            case "toString":
                return proxy.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));

            default:
                System.out.println(String.format("The method(%s) is not supported on proxy instances", method.getName()));
                return null;
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();

        if (method.getDeclaringClass().equals(Object.class)) {
            // 代理 Object 类定义的方法
            return invokeProxyObjectMethod(proxy, method, args);
        }

        // args is null for methods with no parameters, so such calls leave the cached arguments
        // unchanged.
        if (args != null) {
            Map<String, ArrayList<Object>> callbackData = new HashMap<>();
            ArrayList<Object> argArray = new ArrayList<>(Arrays.asList(args));

            callbackData.put(methodName, argArray);
            synchronized (MSDKCallbackProxy.mapLock) {
                cacheCallbackArgs.put(customName, callbackData); // 目前只缓存一次调用参数
            }
        }

        // Only the method name is sent to JS; the arguments are reachable only through
        // getCallbackArgs.
        HashMap<String, String> data = new HashMap<>();
        data.put("methodName", methodName);

        MSDKLog.d(seqID, "callback message: " + data.toString());
        MSDKPIXMessageUtils.sendMsgToJs(seqID, customName, data);

        Class<?> retClazz = method.getReturnType();
        Object ret = getDefaultValue(retClazz);
        if (retClazz != void.class) {
            MSDKLog.e(seqID, String.format("This method(%s) cannot return a valid value, default value is %s",
                    methodName, ret==null?"null":ret.toString()));
        }

        return ret;
    }
}
