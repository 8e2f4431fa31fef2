/*
 * Static entry points that pack a request into a Bundle and pass it to the plugin manager's enter
 * with an operation code: 1000 preloads a plugin zip, 1002 starts a plugin activity, and 1003
 * invokes a method by class and name. Every request uses the "shadow-app" part key, the only key
 * EsTvPluginManager maps to a process service.
 */
package com.tencent.estvbc.host;

import android.content.Context;
import android.os.Bundle;

import com.tencent.estv.shadow.dynamic.host.EnterCallback;

import java.io.File;

public class Shadow {
    /**
     * pluginZipFile must be non-null because its absolute path is read here; extras are nested
     * under KEY_EXTRAS only when present, and a null callback is passed, so the outcome is not
     * reported back.
     */
    public static void startActivity(Context context, File pluginZipFile, String activityClass, Bundle extras) {
        Bundle bundle = new Bundle();
        String pluginZipPath = pluginZipFile.getAbsolutePath();
        bundle.putString("PLUGIN_ZIP_PATH", pluginZipPath);
        bundle.putString("KEY_PLUGIN_PART_KEY", "shadow-app");
        bundle.putString("KEY_ACTIVITY_CLASSNAME", activityClass);
        if (extras != null) {
            bundle.putBundle("KEY_EXTRAS", extras);
        }
        PluginManagerWrap.getInstance(context).enter(context, 1002L, bundle, null);
    }

    public static void preload(Context context, String pluginFilePath, EnterCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("PLUGIN_ZIP_PATH", pluginFilePath);
        bundle.putString("KEY_PLUGIN_PART_KEY", "shadow-app");
        PluginManagerWrap.getInstance(context).enter(context, 1000L, bundle, callback);
    }

    /**
     * No zip path is sent; the manager's 1003 handler reads only the class name, method, params
     * and part key.
     */
    public static void callMethod(Context context, String className, String method, String params, EnterCallback enterCallback) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_PARAMS", params);
        bundle.putString("KEY_METHOD", method);
        bundle.putString("KEY_CLASSNAME", className);
        bundle.putString("KEY_PLUGIN_PART_KEY", "shadow-app");
        PluginManagerWrap.getInstance(context).enter(context, 1003L, bundle, enterCallback);
    }

}
