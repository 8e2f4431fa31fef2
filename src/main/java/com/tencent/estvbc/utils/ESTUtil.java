/*
 * Static helpers shared by the SDK: lenient integer parsing, debug-only toasts, lookups in an
 * AuthBean's config_key map, and reading versions from JSON inside plugin and skin zip archives.
 * getSwitch builds on getIntVal. Both version readers extract their JSON into FilePath.DIR_TMP
 * before parsing it, so every call rewrites files in that shared temp directory.
 */
package com.tencent.estvbc.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.shadow.common.AuthBean;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class ESTUtil {
    private static final String TAG = "bcsdk_ESTUtil";

    /**
     * Starting value of each version reader's result; a missing JSON key gives the literal -1
     * passed to optLong instead.
     */
    public static int VERSION_UNKNOWN = -1;

    /**
     * Returns 0 for null, empty or unparseable text, so "0" and bad input look the same. For
     * example "1" gives 1, while "abc" or " 1" gives 0 because parseInt does not trim.
     */
    public static int getIntVal(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        int parsedValue = 0;
        try {
            parsedValue = Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsedValue;
    }

    /**
     * Toasts only once the local switch is loaded with Debug on, and only for an Activity or
     * Application context. Posting to the main looper lets callers use it from any thread.
     */
    public static void debugToast(final Context context, final String msg) {
        if (InitData.getInstance().localSwitch == null) {
            return;
        }
        if (InitData.getInstance().localSwitch.Debug && (context instanceof Activity || context instanceof Application)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * True only when the key is present and its value parses to exactly 1. A missing key, "0", "2"
     * or "true" all give false, as does a null bean or map.
     */
    public static boolean getSwitch(AuthBean authConfig, String key) {
        if ((authConfig == null) || (authConfig.config_key == null)) {
            return false;
        }
        Map<String, String> config = authConfig.config_key;
        if (config.containsKey(key)) {
            int status = getIntVal(config.get(key));
            L.d(TAG, "switch = " + key + ", status = " + status);
            if (status == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the raw string, or null when the bean, its map or the key is missing.
     */
    public static String getCfg(AuthBean authConfig, String key) {
        if (authConfig == null || authConfig.config_key == null) {
            return null;
        }
        Map<String, String> config = authConfig.config_key;
        return config.get(key);
    }

    /**
     * Extracts config.json from the plugin zip into the temp directory and reads its version
     * field. Any failure in extraction, reading or parsing leaves the result at VERSION_UNKNOWN.
     */
    public static long getPluginVersion(File pluginFile) {
        long version = VERSION_UNKNOWN;
        try {
            FileUtils.copyFileFormZip(pluginFile,"config.json", FilePath.DIR_TMP);
            File configFile = new File(FilePath.DIR_TMP, "config.json");
            String pluginConfig = FileUtils.readFile2String(configFile, "UTF-8");
            JSONObject jsonObject = new JSONObject(pluginConfig);
            version = jsonObject.optLong("version", -1);
        } catch (Exception e) {
            L.d(TAG, "getPluginVersion VERSION_UNKNOWN:" + e.getMessage());
        }
        return version;
    }

    /**
     * Same steps as getPluginVersion, but reads build_time from app_config.json, so the skin's
     * version is its build time value.
     */
    public static long getSkinVersion(File skinFile) {
        long version = VERSION_UNKNOWN;
        try {
            FileUtils.copyFileFormZip(skinFile,"app_config.json", FilePath.DIR_TMP);
            File skinConfigFile = new File(FilePath.DIR_TMP, "app_config.json");
            String skinConfig = FileUtils.readFile2String(skinConfigFile, "UTF-8");
            JSONObject jsonObject = new JSONObject(skinConfig);
            version = jsonObject.optLong("build_time", -1);
        } catch (Exception e) {
            L.d(TAG, "getSkinVersion VERSION_UNKNOWN:" + e.getMessage());
        }
        return version;
    }
}
