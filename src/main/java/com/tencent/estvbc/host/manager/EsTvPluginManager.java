/*
 * Plugin manager that routes enter requests by operation code to preload, start-activity or
 * method-call handlers, each running on one single-thread executor so the work happens in
 * submission order. Preload installs the zip and keeps the InstalledPlugin in a field.
 * Start-activity reuses that field and installs only when it is still null. Outcomes reach the
 * EnterCallback through onLoadComplete and onEnterComplete, or through onEnterError.
 */
package com.tencent.estvbc.host.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.estv.shadow.core.manager.installplugin.InstalledPlugin;
import com.tencent.estv.shadow.dynamic.host.EnterCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EsTvPluginManager extends FastPluginManager {
    /**
     * Written only on the executor thread; once it is set, later start requests skip installation
     * even when they carry a different zip path.
     */
    private InstalledPlugin mInstalledPlugin;
    /**
     * A single worker serializes all handlers, so a start submitted after a preload sees the
     * plugin that the preload installed.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    private Context mCurrentContext;

    public EsTvPluginManager(Context hostContext) {
        super(hostContext);
        mCurrentContext = hostContext;
    }

    @Override
    protected String getName() {
        return "estv";
    }

    /**
     * Only "shadow-app" maps to a service class; any other part key throws
     * IllegalArgumentException.
     */
    @Override
    protected String getPluginProcessServiceName(String partKey) {

        if ("shadow-app".equals(partKey)) {
            return "com.tencent.estvbc.services.PluginService";
        } else {
            throw new IllegalArgumentException("unexpected plugin load request: " + partKey);
        }
    }


    @Override
    public void enter(final Context context, long fromId, Bundle bundle, final EnterCallback callback) {
        if (fromId == 1000L) {
            onPreload(context, bundle, callback);
        } else if (fromId == 1002L) {
            onStartActivity(context, bundle, callback);
        } else if(fromId == 1003L) {
            onCallMethod(context, bundle, callback);
        }else {
            throw new IllegalArgumentException("不认识的fromId==" + fromId);
        }
    }

    /**
     * The four strings are read on the caller's thread and callMethod runs later on the executor;
     * this path calls no callback method.
     */
    private void onCallMethod(final Context context, Bundle bundle, final EnterCallback callback) {
        final String className = bundle.getString("KEY_CLASSNAME");
        final String methodName = bundle.getString("KEY_METHOD");
        final String params = bundle.getString("KEY_PARAMS");
        final String partKey = bundle.getString("KEY_PLUGIN_PART_KEY");
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                callMethod(partKey, className, methodName, params);
            }
        });
    }

    private void onPreload(final Context context, Bundle bundle, final EnterCallback callback) {
        final String pluginZipDir = bundle.getString("PLUGIN_ZIP_PATH");
        final String partKey = bundle.getString("KEY_PLUGIN_PART_KEY");

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Installation has to finish first because preloadPlugin takes the
                    // InstalledPlugin it returns.
                    mInstalledPlugin = installPlugin(pluginZipDir, null, true);
                    preloadPlugin(mInstalledPlugin, partKey);
                    if (callback != null) {
                        // The map holds only the part's libraryDir, and onLoadComplete fires
                        // before onEnterComplete.
                        Map<String, Object> loadComplete = new HashMap<String, Object>() {
                            {
                                put("libraryDir", mInstalledPlugin.getPlugin(partKey).libraryDir);
                            }
                        };
                        callback.onLoadComplete(loadComplete);
                        callback.onEnterComplete();
                    }
                } catch (Exception e) {
                    // An exception from installing, preloading or building the map is reported
                    // through onEnterError with a "preload error:" prefix.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onEnterError("preload error:" + e.getMessage());
                    }
                }
            }
        });
    }

    private void onStartActivity(final Context context, Bundle bundle, final EnterCallback callback) {
        final String pluginZipDir = bundle.getString("PLUGIN_ZIP_PATH");
        final String partKey = bundle.getString("KEY_PLUGIN_PART_KEY");
        final String className = bundle.getString("KEY_ACTIVITY_CLASSNAME");
        // The class name is checked on the caller's thread, so a missing KEY_ACTIVITY_CLASSNAME
        // throws immediately instead of reaching onEnterError.
        if (className == null) {
            throw new NullPointerException("className == null");
        }
        final Bundle extras = bundle.getBundle("KEY_EXTRAS");

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 判断是否已经安装了，如果没安装再走一次安装流程
                    if(mInstalledPlugin==null) {
                        // Fallback install from this request's zip path, used when no preload has
                        // stored a plugin yet.
                        mInstalledPlugin = installPlugin(pluginZipDir, null, true);
                    }

                    Intent pluginIntent = new Intent();
                    // The component pairs the host's package name with the plugin's class name.
                    pluginIntent.setClassName(context.getPackageName(), className);
                    if(extras!=null){
                        // Replaces all extras with the bundle that Shadow.startActivity nested
                        // under KEY_EXTRAS.
                        pluginIntent.replaceExtras(extras);
                    }
                    startPluginActivity(mInstalledPlugin, partKey, pluginIntent);
                    if (callback != null) {
                        callback.onEnterComplete();
                    }
                } catch (Exception e) {
                    // Failures are reported once through onEnterError with an "onStartActivity
                    // error:" prefix.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onEnterError("onStartActivity error:" + e.getMessage());
                    }
                }
            }
        });
    }
}
