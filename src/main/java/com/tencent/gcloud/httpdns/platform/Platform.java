/*
 * Chooses, once at class load, which game engine host the app runs in. It probes by class name for
 * Cocos, then Unity, then Unreal, and falls back to a plain Platform. install must supply a
 * message channel config before get is called. sendMessage usually delivers a Message by
 * reflectively calling a public static one-String method named msg.methodName on the config's JNI
 * class. Unity instead routes through UnitySendMessage with the configured game object name.
 * Delivery failures are logged, not thrown; a null message throws.
 */
package com.tencent.gcloud.httpdns.platform;

import android.app.Activity;
import android.content.Context;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Define how to interact with different platforms, such as Android, Cocos, Unity and Unreal.
 */
public class Platform {
    /**
     * Assigned during static initialization, so the probe runs even if install is never called;
     * get only gates access to the result.
     */
    private static Platform sPlatform = findPlatform();
    /**
     * Read by every subclass's sendMessage; it stays null until install, and get refuses to return
     * sPlatform before then.
     */
    private static IMessageChannelConfig sMessageChannelConfig;

    private Platform() {
    }

    /**
     * Install the message channel config. {@link Message} is delivered through the message pipeline.
     * This method must be called before {@link #get()}.
     *
     * @param messageChannelConfig Config of the message channel.
     * @see IMessageChannelConfig
     */
    public static void install(IMessageChannelConfig messageChannelConfig) {
        if (messageChannelConfig == null) {
            throw new IllegalArgumentException("messageChannelConfig can not be null");
        }

        // A later call replaces the config for all subsequent sends.
        sMessageChannelConfig = messageChannelConfig;
    }

    /**
     * Get the singleton instance of {@link Platform}
     *
     * @return The instance of current platform.
     */
    public static Platform get() {
        if (sMessageChannelConfig == null) {
            throw new IllegalStateException("MessageChannelConfig has not installed yet");
        }

        return sPlatform;
    }

    // Find current platform.
    private static Platform findPlatform() {
        // If more than one engine class is present, the first match in this order wins.
        Platform platform = CocosPlatform.buildIfSupported();
        if (platform != null) {
            return platform;
        }

        platform = UnityPlatform.buildIfSupported();
        if (platform != null) {
            return platform;
        }

        platform = UnrealPlatform.buildIfSupported();
        if (platform != null) {
            return platform;
        }

        return new Platform();
    }

    /**
     * Get the main Activity of the platform.
     *
     * @return the main Activity of the platform if get successfully, otherwise null.
     */
    public Activity getActivity() {
        // The plain platform knows no engine, so it has no Activity to return.
        return null;
    }

    /**
     * Send message using the message pipeline.
     * Note: The message business logic is defined by the message pipeline.
     *
     * @param msg The message to send.
     * @see Message
     */
    public void sendMessage(Message msg) {
        if (msg == null) {
            throw new IllegalArgumentException("msg can not be null");
        }

        try {
            // The method must be public, static and take one String, since it is invoked with a
            // null receiver. A missing method, or an exception thrown inside it, is caught and
            // logged.
            Method method = sMessageChannelConfig.getJniClass().getMethod(msg.methodName, String.class);
            method.invoke(null, msg.content);
        } catch (Exception e) {
            DnsLog.w(e, "Send message failed");
        }
    }

    // Cocos platform implement
    private static class CocosPlatform extends Platform {
        /**
         * Null when Cocos2dxActivity cannot be loaded, which makes buildIfSupported return null.
         */
        private static Class<?> sActivityClass;

        static {
            Class activityClass;
            try {
                activityClass = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            } catch (ClassNotFoundException e) {
                activityClass = null;
            }
            sActivityClass = activityClass;
        }

        /**
         * Cached after the first successful lookup; a failed lookup leaves it null, so the lookup
         * is retried on the next call.
         */
        private static Method sRunOnGLThreadMethod;
        /**
         * Set only when getContext returns an Activity, so a null or non-Activity context is
         * looked up again on each call.
         */
        private Activity mActivity = null;

        private CocosPlatform() {
        }

        static Platform buildIfSupported() {
            if (sActivityClass == null) {
                return null;
            }

            return new CocosPlatform();
        }

        private static Method getRunOnGLThreadMethod() {
            if (sRunOnGLThreadMethod != null) {
                return sRunOnGLThreadMethod;
            }

            try {
                Method runOnGLThreadMethod =
                        sActivityClass.getMethod("runOnGLThread", Runnable.class);
                sRunOnGLThreadMethod = runOnGLThreadMethod;
            } catch (Exception e) {
                DnsLog.w(e, "Get runOnGLThread Method failed");
            }

            return sRunOnGLThreadMethod;
        }

        @Override
        public Activity getActivity() {
            if (mActivity != null) {
                return mActivity;
            }

            try {
                Method getContext = sActivityClass.getMethod("getContext");
                // getContext is static, hence the null receiver.
                Context context = (Context) getContext.invoke(null);
                if (context instanceof Activity) {
                    mActivity = (Activity) context;
                }
            } catch (Exception e) {
                DnsLog.w(e, "Get Activity failed");
            }

            return mActivity;
        }

        @Override
        public void sendMessage(final Message msg) {
            if (msg == null) {
                throw new IllegalArgumentException("msg can not be null");
            }

            try {
                Activity activity = getActivity();
                // A missing Activity aborts the send even for a direct call, which does not use
                // it.
                if (activity == null) {
                    DnsLog.w("Send message to Cocos failed, since get Activity failed");
                    return;
                }

                final Method method = sMessageChannelConfig.getJniClass().getMethod(msg.methodName, String.class);
                // A direct call runs on the caller's thread; otherwise the call is posted through
                // the Activity's runOnGLThread.
                if (!msg.runOnPlatformSpecificThread) {
                    method.invoke(null, msg.content);
                } else {
                    Method runOnGLThreadMethod = getRunOnGLThreadMethod();
                    if (runOnGLThreadMethod == null) {
                        DnsLog.w("Send message to Cocos failed, since get runOnGLThread Method failed");
                        return;
                    }

                    // Exceptions from the posted call are caught inside the Runnable, because it
                    // may run after this method and its outer try have returned.
                    runOnGLThreadMethod.invoke(activity, (java.lang.Runnable) () -> {
                        try {
                            method.invoke(null, msg.content);
                        } catch (Exception e) {
                            DnsLog.w(e, "Send message to Cocos failed");
                        }
                    });
                }
            } catch (Exception e) {
                DnsLog.w(e, "Send message to Cocos failed");
            }
        }
    }

    // Unity platform implement
    private static class UnityPlatform extends Platform {
        /**
         * Null when UnityPlayer cannot be loaded, which makes buildIfSupported return null.
         */
        private static Class<?> sUnityPlayerClass;

        static {
            Class unityPlayerClass;
            try {
                unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            } catch (ClassNotFoundException e) {
                unityPlayerClass = null;
            }
            sUnityPlayerClass = unityPlayerClass;
        }

        /**
         * Cached after the first successful lookup; null means the lookup is retried next time.
         */
        private static Method sUnitySendMessageMethod;

        private UnityPlatform() {
        }

        static Platform buildIfSupported() {
            if (sUnityPlayerClass == null) {
                return null;
            }

            return new UnityPlatform();
        }

        private static Method getUnitySendMessageMethod() {
            if (sUnitySendMessageMethod != null) {
                return sUnitySendMessageMethod;
            }

            try {
                sUnitySendMessageMethod =
                        sUnityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            } catch (Exception e) {
                DnsLog.w(e, "Get UnitySendMessage Method failed");
            }

            return sUnitySendMessageMethod;
        }

        @Override
        public Activity getActivity() {
            try {
                // Reads the public static field currentActivity on each call; any failure,
                // including a wrong type, is logged and yields null.
                Field currentActivity = sUnityPlayerClass.getField("currentActivity");
                return (Activity) currentActivity.get(null);
            } catch (Exception e) {
                DnsLog.w(e, "Get Activity failed");
                return null;
            }
        }

        @Override
        public void sendMessage(Message msg) {
            if (msg == null) {
                throw new IllegalArgumentException("msg can not be null");
            }

            try {
                Method method = getUnitySendMessageMethod();
                if (method == null) {
                    DnsLog.w("Send message to Unity failed, since get UnitySendMessage Method failed");
                    return;
                }

                // Arguments are game object, method name and content; the config's JNI class is
                // not used on this path.
                method.invoke(null, sMessageChannelConfig.getUnityGameObjectName(), msg.methodName, msg.content);
            } catch (Exception e) {
                DnsLog.w(e, "Send message to Unity failed");
            }
        }
    }

    // Unreal platform implement
    private static class UnrealPlatform extends Platform {
        /**
         * Null when GameActivity cannot be loaded, which makes buildIfSupported return null.
         */
        private static Class<?> sActivityClass;

        static {
            Class activityClass;
            try {
                activityClass = Class.forName("com.epicgames.ue4.GameActivity");
            } catch (ClassNotFoundException e) {
                activityClass = null;
            }
            sActivityClass = activityClass;
        }

        private UnrealPlatform() {
        }

        static Platform buildIfSupported() {
            if (sActivityClass == null) {
                return null;
            }

            return new UnrealPlatform();
        }

        @Override
        public Activity getActivity() {
            try {
                // Calls the static Get method on each request without caching; any failure is
                // logged and yields null.
                Method get = sActivityClass.getMethod("Get");
                return (Activity) get.invoke(null);
            } catch (Exception e) {
                DnsLog.w(e, "Get Activity failed");
                return null;
            }
        }

        @Override
        public void sendMessage(Message msg) {
            if (msg == null) {
                throw new IllegalArgumentException("msg can not be null");
            }

            try {
                // Always calls on the current thread; runOnPlatformSpecificThread has no effect
                // here.
                Method method = sMessageChannelConfig.getJniClass().getMethod(msg.methodName, String.class);
                method.invoke(null, msg.content);
            } catch (Exception e) {
                DnsLog.w(e, "Send message to Unreal failed");
            }
        }
    }
}
