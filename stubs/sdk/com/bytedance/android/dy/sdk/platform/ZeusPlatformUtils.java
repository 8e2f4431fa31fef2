package com.bytedance.android.dy.sdk.platform;

import android.app.Application;

import com.byted.broadcast.lite.BroadcastLitePlugin;
import com.bytedance.android.dy.sdk.api.DSTools;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Zeus plugin runtime, which downloads plugin APKs and loads them into the host.
 * The one plugin it knows is the Douyin broadcast plugin, whose stand-in (BroadcastLitePlugin)
 * ships with the app: fetching it marks it as present, and checking its state loads it.
 */
public class ZeusPlatformUtils {
    public static boolean hasInitZeus = false;

    private static final Map<String, String> customTags = new ConcurrentHashMap<>();
    private static final Set<String> fetched = ConcurrentHashMap.newKeySet();

    public static void addCustomTag(String key, String value) {
        customTags.put(key, value);
    }

    public static void initZeus(Application application, boolean autoFetchPlugin, String packageName) {
        DSTools.setApplication(application);
        hasInitZeus = true;
        if (autoFetchPlugin) {
            fetchPlugin(packageName);
        }
    }

    public static void fetchPlugin(String packageName) {
        if (BroadcastLitePlugin.PACKAGE_NAME.equals(packageName)) {
            fetched.add(packageName);
        }
    }

    public static void checkPluginState(String packageName, PluginInitCallback callback) {
        if (fetched.contains(packageName)) {
            BroadcastLitePlugin.load();
            callback.onPluginInitSuccess();
        } else {
            callback.onPluginInitFailed("plugin not fetched: " + packageName);
        }
    }

    /**
     * Loads the plugin from pluginPath instead of fetching it; the stand-in plugin is found under
     * any path, but not without one.
     */
    public static void checkLocalPluginState(String packageName, String pluginPath, PluginInitCallback callback) {
        if (pluginPath != null && BroadcastLitePlugin.PACKAGE_NAME.equals(packageName)) {
            BroadcastLitePlugin.load();
            callback.onPluginInitSuccess();
        } else {
            callback.onPluginInitFailed("no local plugin " + packageName + " at " + pluginPath);
        }
    }
}
