package com.tencent.estvbc.host;

import android.content.Context;
import android.os.Bundle;

import com.tencent.estv.shadow.dynamic.host.EnterCallback;
import com.tencent.estvbc.host.manager.EsTvPluginManager;

/**
 * The application's one plugin manager, which every Shadow call enters through.
 */
public class PluginManagerWrap {
    private static PluginManagerWrap sInstance;

    private final Context mAppContext;
    private final EsTvPluginManager mPluginManager;

    private PluginManagerWrap(Context appContext) {
        mAppContext = appContext;
        mPluginManager = new EsTvPluginManager(appContext);
    }

    /**
     * The manager is bound to the application it was made for.
     */
    public static synchronized PluginManagerWrap getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new PluginManagerWrap(appContext);
        }
        return sInstance;
    }

    public void enter(Context context, long fromId, Bundle bundle, EnterCallback callback) {
        mPluginManager.enter(context, fromId, bundle, callback);
    }
}
