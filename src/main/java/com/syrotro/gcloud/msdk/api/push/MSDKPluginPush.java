/*
 * Routes push-notification requests to a PushInterface for each channel, built by reflection and
 * cached in pushPlugins. Each public method resolves the plugin on the calling thread, so class
 * loading, construction and cast errors are thrown to the caller. It then passes the plugin call,
 * with its arguments captured as finals, to ThreadUtils.runOnMainThread. Plugins are built with a
 * no-argument constructor, so the seqID travels with each call rather than being fixed when the
 * plugin is created.
 */
package com.syrotro.gcloud.msdk.api.push;

import com.syrotro.gcloud.msdk.core.push.PushInterface;
import com.syrotro.gcloud.msdk.tools.ThreadUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class MSDKPluginPush {

    /**
     * One PushInterface per channel name, created on first use and reused for each later call.
     */
    private static HashMap<String, PushInterface> pushPlugins = new HashMap<>();

    /**
     * 根据反射生成调用对象
     */
    private static Object newInstance(String className) throws Exception {
        Class<?> clazz = Class.forName(className);
        Constructor<?> constructor = clazz.getConstructor();
        return constructor.newInstance();
    }

    /**
     * Declared to return Object although the value is always a PushInterface, which is why each
     * caller casts again.
     */
    private static Object getPushInstance(String channel) throws Exception {
        PushInterface pushInterface = pushPlugins.get(channel);
        if (pushInterface == null) {
            // For example, channel "Foo" loads com.syrotro.gcloud.msdk.pelronix.push.FooPush. The cast
            // runs before caching, so a class that is not a PushInterface throws and is not
            // stored.
            pushInterface = (PushInterface) newInstance(String.format("com.syrotro.gcloud.msdk.pelronix.push.%sPush", channel));
            pushPlugins.put(channel, pushInterface);
        }
        return pushInterface;
    }

    public static void registerPush(String channel, final String account, final String seqID) throws Exception {
        final PushInterface pushInterface = (PushInterface) getPushInstance(channel);
        // Nothing is returned; the plugin call itself goes through ThreadUtils.runOnMainThread,
        // while only the lookup above runs directly on the caller's thread.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pushInterface.registerPush(account, seqID);
            }
        });
    }

    public static void unregisterPush(String channel, final String seqID) throws Exception {
        final PushInterface pushInterface = (PushInterface) getPushInstance(channel);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pushInterface.unregisterPush(seqID);
            }
        });
    }

    public static void setTag(String channel, final String tag, final String seqID) throws Exception {
        final PushInterface pushInterface = (PushInterface) getPushInstance(channel);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pushInterface.setTag(tag, seqID);
            }
        });
    }

    public static void deleteTag(String channel, final String tag, final String seqID) throws Exception {
        final PushInterface pushInterface = (PushInterface) getPushInstance(channel);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pushInterface.deleteTag(tag, seqID);
            }
        });
    }

    public static void addLocalNotification(String channel, String localNotificationJson, final String seqID) throws Exception {
        // The notification JSON is turned into an object before the plugin lookup, so an exception
        // from that constructor reaches the caller before any plugin class is loaded.
        final MSDKLocalNotification localNotification = new MSDKLocalNotification(localNotificationJson);
        final PushInterface pushInterface = (PushInterface) getPushInstance(channel);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pushInterface.addLocalNotification(localNotification, seqID);
            }
        });
    }

    public static void clearLocalNotifications(String channel, final String seqID) throws Exception {
        // Clears the channel's local notifications; the plugin gets only the seqID, with no
        // filter.
        final PushInterface pushInterface = (PushInterface) getPushInstance(channel);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pushInterface.clearLocalNotifications(seqID);
            }
        });
    }

    public static void setAccount(String channel, final String account, final String seqID) throws Exception {
        // Account operations pass the account string through unchanged; the plugin decides what it
        // means.
        final PushInterface pushInterface = (PushInterface) getPushInstance(channel);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pushInterface.setAccount(account, seqID);
            }
        });
    }

    public static void deleteAccount(String channel, final String account, final String seqID) throws Exception {
        final PushInterface pushInterface = (PushInterface) getPushInstance(channel);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pushInterface.deleteAccount(account, seqID);
            }
        });
    }

}
