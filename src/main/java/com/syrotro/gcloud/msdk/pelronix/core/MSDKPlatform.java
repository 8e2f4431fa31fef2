/*
 * Static entry point of the platform layer. initialize runs once per process: it loads native
 * code, caches the host activity, registers lifecycle observers named in the INI and fires
 * onCreate, then applies the INI log settings. The host activity's onActivityResult, onNewIntent
 * and permission results are forwarded to the shared lifecycle manager. releaseActivity clears
 * that state. A separate synchronized pair caches the SDK init result so an observer gets it
 * whether it registers before or after completion.
 */
package com.syrotro.gcloud.msdk.pelronix.core;

import android.app.Activity;
import android.content.Intent;

import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.api.account.MSDKAccount;
import com.syrotro.gcloud.msdk.api.config.MSDKConfig;
import com.syrotro.gcloud.msdk.api.friend.MSDKFriend;
import com.syrotro.gcloud.msdk.api.game.MSDKGame;
import com.syrotro.gcloud.msdk.api.group.MSDKGroup;
import com.syrotro.gcloud.msdk.api.login.MSDKLogin;
import com.syrotro.gcloud.msdk.api.minors.MSDKMinors;
import com.syrotro.gcloud.msdk.api.notice.MSDKNotice;
import com.syrotro.gcloud.msdk.api.push.MSDKPush;
import com.syrotro.gcloud.msdk.api.tools.MSDKTools;
import com.syrotro.gcloud.msdk.api.webview.MSDKWebView;
import com.syrotro.gcloud.msdk.core.interfaces.ILifeCycle;
import com.syrotro.gcloud.msdk.pelronix.core.lifecycle.MSDKPIXLifeCycleDispatcher;
import com.syrotro.gcloud.msdk.pelronix.core.lifecycle.MSDKPIXLifeCycleManager;
import com.syrotro.gcloud.msdk.pelronix.core.log.MSDKPIXLogger;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXINI;
import com.syrotro.gcloud.msdk.pelronix.core.tools.NetworkLifeCycleCallback;
import com.syrotro.gcloud.msdk.tools.MSDKModules;

public class MSDKPlatform {
    public static long param;
    private static final String MSDK_LIFECYCLE_OBSERVERS = "MSDK_LIFECYCLE_OBSERVERS";
    public static MSDKPIXLifeCycleManager mMSDKPIXLifeCycleManager;
    /**
     * First activity registered; getActivityCur falls back to it when no current activity has been
     * set.
     */
    private volatile static Activity mActivityCached = null;
    private volatile static Activity mActivityCur = null;
    private volatile static boolean isInited = false;
    private static Object initLock = new Object();

    /**
     * initialize :
     * 1、初始化日志配置
     * 2、记录宿主的Activity对象，并注册Activity生命周期回调
     */
    public static boolean initialize(Activity activity) {
        // Double-checked locking on the volatile flag: the outer check avoids the lock once
        // initialized, and the inner check stops a second thread from repeating setup.
        if (!isInited) {
            synchronized (initLock) {
                if (!isInited) {
                    // Native libraries load before any logging is configured.
                    NDKHelper.loadSO();
                    MSDKLog.initForceDebug(activity);
                    // The INI is read through the cached activity, so register first.
                    registerMSDKLifeCycle(activity);
                    MSDKLog.setIsDebug(MSDKPIXINI.isDebug());
                    MSDKLog.setIsCloseLog(MSDKPIXINI.isClose());
                    MSDKLog.setIsUseXLog(MSDKPIXINI.isUseXLog());
                    int gameID = MSDKPIXINI.getGameID();
                    MSDKLog.setGameID(gameID);
                    MSDKPIXLogger.setGameID(gameID);

                    MSDKLog.d("", "get activity : " + activity);
                    // Set last, so an exception thrown earlier leaves the flag false and the next
                    // call runs setup again.
                    isInited = true;
                }
            }
        }
        // Returns true on every path, including repeat calls.
        return true;
    }

    public static void registerMSDKLifeCycle(Activity activity) {
        // Re-registering the same activity is ignored, so onCreate is not dispatched twice for it.
        if (activity == null || activity == mActivityCached) {
            return;
        }
        mActivityCached = activity;
        // One manager is created and reused across activities until releaseActivity clears it.
        if (mMSDKPIXLifeCycleManager == null) {
            mMSDKPIXLifeCycleManager = new MSDKPIXLifeCycleManager();
        }
        // A comma-separated list of channel names, e.g. "A,B" gives
        // com.syrotro.gcloud.msdk.ALifeCycleObserver and com.syrotro.gcloud.msdk.BLifeCycleObserver.
        // Names are not trimmed. An empty value skips preLifeCycleMonitor, so the network callback
        // is not registered either.
        String configChannel = MSDKPIXINI.getValue(MSDK_LIFECYCLE_OBSERVERS, "");
        if (!configChannel.isEmpty()) {
            // split drops trailing empty strings, so "A," gives one channel and "," gives an empty
            // array, which takes the empty-channels branch below.
            String[] channels = configChannel.split(",");
            preLifeCycleMonitor(activity, channels);
        }
        // The manager is initialized before onCreate receives the cached activity's launch intent.
        mMSDKPIXLifeCycleManager.initialize(activity);
        Intent intent = mActivityCached.getIntent();
        mMSDKPIXLifeCycleManager.execOnCreate(intent);
    }

    private synchronized static void preLifeCycleMonitor(final Activity activity, String[] channels) {
        // Each channel is resolved on its own, so a missing class or a failed lookup is logged and
        // the remaining channels are still tried.
        if (channels != null && channels.length > 0) {
            for (String channel : channels) {
                try {
                    String pkgN = String.format("com.syrotro.gcloud.msdk.%sLifeCycleObserver", channel);
                    ILifeCycle ins = (ILifeCycle) MSDKModules.getInstance().getChannelInstance(ILifeCycle.class, pkgN);
                    if (ins != null) {
                        MSDKPIXLifeCycleDispatcher.getInstance().registerLifeCycle(ins);
                    } else {
                        MSDKLog.w("", "'" + pkgN + "' hook lifecycle error, make sure there is such class !!!");
                    }
                } catch (Exception e) {
                    MSDKLog.d("", "addActivityLifeMonitor for channel : " + channel + " failed : " + e.getMessage());
                }
            }
        } else {
            MSDKLog.d("", "addActivityLifeMonitor with empty channels");
        }
        // The network callback is registered after every channel observer, once per call.
        NetworkLifeCycleCallback networkLifeCycleCallback = new NetworkLifeCycleCallback();
        MSDKPIXLifeCycleDispatcher.getInstance().registerLifeCycle(networkLifeCycleCallback);
    }

    public static void releaseActivity() {
        // Unregistering goes through the cached activity's application, so it must happen before
        // mActivityCached is cleared below.
        if (MSDKPIXLifeCycleManager.mMSDKPIXActivityLifeCycleCallback != null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(MSDKPIXLifeCycleManager.mMSDKPIXActivityLifeCycleCallback);
            }
            MSDKPIXLifeCycleManager.mMSDKPIXActivityLifeCycleCallback = null;
        }
        if (mActivityCached != null) {
            mActivityCached = null;
        }
        if (mActivityCur != null) {
            mActivityCur = null;
        }
        // isInited is not reset here, so a later initialize call does not re-register;
        // registerMSDKLifeCycle must be called directly.
        if (mMSDKPIXLifeCycleManager != null) {
            mMSDKPIXLifeCycleManager = null;
        }
    }

    public static Activity getActivityCur() {
        if (mActivityCur == null) {
            return mActivityCached;
        }
        return mActivityCur;
    }

    public static void setActivityCur(Activity activity) {
        mActivityCur = activity;
    }

    public static Activity getActivity() {
        return mActivityCached;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No-op before registration or after releaseActivity, when the manager is null.
        if (mMSDKPIXLifeCycleManager == null) {
            return;
        }
        mMSDKPIXLifeCycleManager.execOnActivityResult(requestCode, resultCode, data);
    }

    public static void onNewIntent(Intent intent) {
        if (mMSDKPIXLifeCycleManager == null) {
            return;
        }
        mMSDKPIXLifeCycleManager.execOnNewIntent(intent);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mMSDKPIXLifeCycleManager == null) {
            return;
        }

        mMSDKPIXLifeCycleManager.execOnRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Holds at most one observer waiting for init completion; a later set before completion
     * replaces it.
     */
    private static MSDKInitObserver sdkInitObserver;
    private static boolean sdkInitialized = false;
    /**
     * Result handed to observers when completion reports a null result.
     */
    private static MSDKRet initCacheRet = new MSDKRet(101, -1);

    /**
     * A null result keeps the previously cached one, so observers always receive a non-null value.
     */
    private synchronized static void onMSDKInitComplete(MSDKRet initRet) {
        sdkInitialized = true;
        if (null != initRet) {
            initCacheRet = initRet;
        }
        if (null != sdkInitObserver) {
            sdkInitObserver.onInitCompleteNotify(initCacheRet);
        }
    }

    /**
     * Synchronized with onMSDKInitComplete, so an observer set during completion is either stored
     * and then notified, or notified at once here. It is never missed.
     */
    public synchronized static void setMSDKInitObserver(MSDKInitObserver initObserver) {
        if (sdkInitialized) {
            if (null != initObserver) {
                // Late observers are answered immediately and are not stored.
                initObserver.onInitCompleteNotify(initCacheRet);
            }
        } else {
            sdkInitObserver = initObserver;
        }
    }

    /**
     * Empty subclasses expose each API class under this name, for example MSDKPlatform.Login.
     */
    public static class Login extends MSDKLogin {
    }

    public static class Game extends MSDKGame {
    }

    public static class Notice extends MSDKNotice {
    }

    public static class Friend extends MSDKFriend {
    }

    public static class Minors extends MSDKMinors {
    }

    public static class Push extends MSDKPush {
    }

    public static class WebView extends MSDKWebView {
    }

    public static class Tools extends MSDKTools {
    }

    public static class Account extends MSDKAccount {
    }

    public static class Config extends MSDKConfig {
    }

    public static class Group extends MSDKGroup {
    }


}
