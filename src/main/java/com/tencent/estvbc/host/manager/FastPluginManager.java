package com.tencent.estvbc.host.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.estv.shadow.core.manager.installplugin.InstalledPlugin;
import com.tencent.estv.shadow.dynamic.host.EnterCallback;
import com.tencent.estvbc.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Plugin manager that runs the plugin in the host's own process: install unpacks the plugin zip,
 * preload readies a part, and activities and static methods of the plugin are reached by class
 * name.
 */
public abstract class FastPluginManager {
    private static final String TAG = "bcsdk_FastPluginManager";

    private final Context mHostContext;

    public FastPluginManager(Context context) {
        mHostContext = context;
    }

    protected abstract String getName();

    /**
     * The service the part runs in; it throws for a part key the manager does not know.
     */
    protected abstract String getPluginProcessServiceName(String partKey);

    public abstract void enter(Context context, long fromId, Bundle bundle, EnterCallback callback);

    /**
     * Unpacks the zip into filesDir/getName()/&lt;SHA-256 of the zip&gt;, so each plugin version has
     * its own folder. The hash is not checked here (the init flow checked the download), and odex
     * has no meaning in one process.
     */
    public InstalledPlugin installPlugin(String zipPath, String hash, boolean odex) throws IOException {
        File zip = new File(zipPath);
        File installDir = new File(new File(mHostContext.getFilesDir(), getName()), FileUtils.getFileHash256ToString(zip));
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(installDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(installDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("entry outside install folder: " + entry.getName());
                }
                if (!entry.isDirectory() && !FileUtils.writeFileFromIS(target, zipFile.getInputStream(entry), false)) {
                    throw new IOException("cannot unpack " + entry.getName());
                }
            }
        } finally {
            zipFile.close();
        }
        return new InstalledPlugin(installDir);
    }

    /**
     * Readies the part: its service must be known and its library folder is created.
     */
    public void preloadPlugin(InstalledPlugin installedPlugin, String partKey) throws IOException {
        Log.d(TAG, "preload " + partKey + " in " + getPluginProcessServiceName(partKey));
        File libraryDir = installedPlugin.getPlugin(partKey).libraryDir;
        if (!libraryDir.isDirectory() && !libraryDir.mkdirs()) {
            throw new IOException("cannot create " + libraryDir);
        }
    }

    /**
     * Starts the plugin activity the intent names, from the host context (a new task unless that
     * is an Activity).
     */
    public void startPluginActivity(InstalledPlugin installedPlugin, String partKey, Intent intent) {
        Log.d(TAG, "start " + intent.getComponent() + " of " + partKey + " in " + getPluginProcessServiceName(partKey));
        if (!(mHostContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mHostContext.startActivity(intent);
    }

    /**
     * Calls the plugin's static methodName(String) of className with params. Failures are logged.
     */
    public void callMethod(String partKey, String className, String methodName, String params) {
        try {
            getPluginProcessServiceName(partKey);
            Class.forName(className).getMethod(methodName, String.class).invoke(null, params);
        } catch (Exception e) {
            Log.e(TAG, "callMethod " + className + "." + methodName + " failed: " + e);
        }
    }
}
