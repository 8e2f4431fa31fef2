/*
 * Dispatches login, auto-login and logout requests to a plugin object for each channel, built by
 * reflection. Each public method parses its JSON argument into a params object and gets the
 * channel's plugin through getLoginInstance. It then hands the plugin call to
 * ThreadUtils.runOnMainThread, so parsing and loading errors are thrown to the caller. All three
 * methods share the loginPlugins map, so one instance serves every call for a channel.
 */
package com.syrotro.gcloud.msdk.api.login;

import com.syrotro.gcloud.msdk.api.MSDKBaseParams;
import com.syrotro.gcloud.msdk.core.login.AutoLoginInterface;
import com.syrotro.gcloud.msdk.core.login.LoginInterface;
import com.syrotro.gcloud.msdk.tools.ThreadUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class MSDKPluginLogin {

    /**
     * One plugin object per channel name, reused by login, autoLogin and logout alike.
     */
    private static HashMap<String, Object> loginPlugins = new HashMap<>();

    /**
     * 根据反射生成调用对象
     */
    private static Object newInstance(String className, String seqID) throws Exception {
        Class<?> clazz = Class.forName(className);
        Constructor<?> constructor = clazz.getConstructor(String.class);
        return constructor.newInstance(seqID);
    }

    /**
     * The seqID only reaches the constructor when the channel's plugin is first created; calls
     * after that get the cached object, and their seqID is not passed here.
     */
    private static Object getLoginInstance(String channel, String seqID) throws Exception {
        Object obj = loginPlugins.get(channel);
        if (obj == null) {
            // For example, channel "Foo" loads com.syrotro.gcloud.msdk.pelronix.login.FooLogin, which
            // needs a public constructor taking one String.
            obj = newInstance(String.format("com.syrotro.gcloud.msdk.pelronix.login.%sLogin", channel), seqID);
            loginPlugins.put(channel, obj);
        }
        return obj;
    }

    public static void login(String channel, String loginParamJson) throws Exception {
        final MSDKLoginParams loginParams = new MSDKLoginParams(loginParamJson);
        // The cast happens after caching, so an object of the wrong type stays in loginPlugins and
        // the cast throws ClassCastException on each call.
        final LoginInterface loginInterface = (LoginInterface) getLoginInstance(channel, loginParams.seqID);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loginInterface.login(loginParams);
            }
        });
    }

    public static void autoLogin(String channel, String loginParamJson) throws Exception {
        final MSDKLoginParams loginParams = new MSDKLoginParams(loginParamJson);
        // autoLogin casts the same cached object to AutoLoginInterface, so a channel used for both
        // login and autoLogin needs one class that implements both interfaces.
        final AutoLoginInterface autoLoginInterface = (AutoLoginInterface) getLoginInstance(channel, loginParams.seqID);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                autoLoginInterface.autoLogin(loginParams);
            }
        });
    }

    public static void logout(String channel, String baseParamJson) throws Exception {
        // logout reads only the base parameters, not MSDKLoginParams.
        final MSDKBaseParams baseParam = new MSDKBaseParams(baseParamJson);
        final LoginInterface loginInterface = (LoginInterface) getLoginInstance(channel, baseParam.seqID);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loginInterface.logout(baseParam);
            }
        });
    }

}
