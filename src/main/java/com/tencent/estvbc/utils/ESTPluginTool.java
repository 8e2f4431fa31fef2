/*
 * Builds the SDK's local switch settings and picks the HTTP environment. readLocalSwitch first
 * uses checkCfg to resolve the config, plugin and skin content URIs in SettingConstants. It then
 * reads the config JSON into a LocalSwitchBean, falling back to a default release-environment bean
 * on a null context, empty content or any error. readLocalSwitchBeanInFile can then overlay a
 * debug file from FilePath.DIR_ROOT onto that bean. initHttpEnv combines the bean with the init
 * parameters to set the static BaseRequest.HTTP_HOST, so later readers of SettingConstants and
 * BaseRequest see whatever the last call chose.
 */
package com.tencent.estvbc.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.estvbc.Environment;
import com.tencent.estvbc.SettingConstants;
import com.tencent.estvbc.httprequest.BaseRequest;
import com.tencent.estvbc.shadow.common.InitParamBean;
import com.tencent.estvbc.shadow.common.LocalSwitchBean;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class ESTPluginTool {
    private static final String TAG = "bcsdk_ESTPluginTool";

    /**
     * A null context, an exception while opening or parsing, or empty content each substitutes
     * newDefaultSwitch instead of a parsed bean.
     */
    public static LocalSwitchBean readLocalSwitch(Context context) {
        L.d(TAG, "start initSwitch");
        LocalSwitchBean state = null;
        if (context != null) {
            // Must run before SettingConstants.CFG is read below, because this call points CFG at
            // this app's provider or at the fallback one.
            checkCfg(context);
            try {
                Uri uri = Uri.parse(SettingConstants.CFG);
                Log.i(TAG, "cfgUri = " + uri.toString());
                String result = FileUtils.readInputStream2String(context.getContentResolver().openInputStream(uri));
                L.d(TAG, "local switch: " + result);
                if (StringUtils.isEmpty(result)) {
                    state = newDefaultSwitch();
                } else {
                    state = GsonUtils.fromJson(result, LocalSwitchBean.class);
                }
            } catch (Exception e) {
                state = newDefaultSwitch();
                L.e(TAG, "initSwitch error:" + e.getMessage());
            }
        } else {
            state = newDefaultSwitch();
        }
        L.d(TAG, "return = " + state.toString());
        return state;
    }

    /**
     * Probes three provider URIs under this app's own package authority and stores each one that
     * opens into SettingConstants. Any URI that cannot be opened is replaced by a fixed fallback
     * authority, and the fallback itself is not probed.
     */
    private static void checkCfg(Context context) {
        String cfgUri = "content://" + context.getPackageName() + ".fileprovider/cfg/estvbc-cfg.txt";
        String pluginUri = "content://" + context.getPackageName() + ".fileprovider/plugin/estvbc-plugin.zip";
        String skinuri = "content://" + context.getPackageName() + ".fileprovider/plugin/estvbc.skin";
        if (doesFileExist(context.getContentResolver(), Uri.parse(cfgUri))) {
            SettingConstants.CFG = cfgUri;
        } else {
            SettingConstants.CFG = "content://com.tencent.estvbc.demo.fileprovider/cfg/estvbc-cfg.txt";
        }

        if (doesFileExist(context.getContentResolver(), Uri.parse(pluginUri))) {
            SettingConstants.PLUGIN = pluginUri;
        } else {
            SettingConstants.PLUGIN = "content://com.tencent.estvbc.demo.fileprovider/plugin/estvbc-plugin.zip";
        }

        if (doesFileExist(context.getContentResolver(), Uri.parse(skinuri))) {
            SettingConstants.SKIN = skinuri;
        } else {
            SettingConstants.SKIN = "content://com.tencent.estvbc.demo.fileprovider/plugin/estvbc.skin";
        }
    }

    /**
     * Existence is judged by opening the stream: a non-null stream gives true, while a null stream
     * or any exception (missing file, unknown authority) gives false. The stream is closed in
     * every case.
     */
    private static boolean doesFileExist(ContentResolver contentResolver, Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(uri);
            return inputStream != null;
        } catch (Exception e) {
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error closing InputStream: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The debug file is applied only when it exists and has content; otherwise the given bean
     * comes back unchanged. The bean is modified in place and also returned.
     */
    public static LocalSwitchBean readLocalSwitchBeanInFile(LocalSwitchBean localSwitch) {
        File debugFile = new File(FilePath.DIR_ROOT, SPUtils.DEBUG_CONFIG_IN_GAME);
        String debugConfig = "";
        if (debugFile.exists()) {
            debugConfig = FileUtils.readFile2String(debugFile, "UTF-8");
        }
        if (!TextUtils.isEmpty(debugConfig)) {
            localSwitch = replaceDebugConfigToLocal(debugConfig, localSwitch);
        } else {
            Log.d(TAG, "debugConfig is empty!");
        }
        Log.d(TAG, "return = " + localSwitch.toString());
        return localSwitch;
    }

    /**
     * Only values that turn a setting on are copied: a true Debug, isUseTestIP or isLocalUpdate
     * (stored as isPluginLocalUpdate) overrides the bean, while false or missing keys leave it
     * alone. environment is copied unless it is absent or -1. For example
     * {"Debug":true,"environment":2} sets Debug and environment 2, and because isActiveOnce
     * defaults to true the file is then deleted so it applies once. A parse error is logged and
     * leaves both the bean and the file untouched.
     */
    private static LocalSwitchBean replaceDebugConfigToLocal(String config, LocalSwitchBean localSwitch) {
        try {
            L.d(TAG, "replaceDebugConfigToLocal : " + config);
            JSONObject dbConfig = new JSONObject(config);
            if (dbConfig.optBoolean("Debug")) {
                localSwitch.Debug = dbConfig.optBoolean("Debug");
            }
            if (dbConfig.optBoolean("isUseTestIP")) {
                localSwitch.isUseTestIP = dbConfig.optBoolean("isUseTestIP");
            }
            if (dbConfig.optBoolean("isLocalUpdate")) {
                localSwitch.isPluginLocalUpdate = dbConfig.optBoolean("isLocalUpdate");
            }
            if (dbConfig.optInt("environment", -1) != -1) {
                localSwitch.environment = dbConfig.optInt("environment");
            }
            if (dbConfig.optBoolean("isActiveOnce", true)) {
                FileUtils.deleteFile(new File(FilePath.DIR_ROOT, SPUtils.DEBUG_CONFIG_IN_GAME));
            }
        } catch (Exception e) {
            L.e(TAG, "parseDebugConfig error : " + e.getMessage());
        }

        return localSwitch;
    }

    /**
     * Fresh bean with only environment set to the release ID; every other field keeps the bean's
     * own defaults.
     */
    private static LocalSwitchBean newDefaultSwitch() {
        LocalSwitchBean state = new LocalSwitchBean();
        state.environment = Environment.RELEASE.ID;

        return state;
    }

    // 初始化环境
    public static int initHttpEnv(LocalSwitchBean localSwitchBean, InitParamBean sdkConfig) {
        // 默认发布环境
        int id = Environment.RELEASE.ID;
        // Later steps override in priority order: release by default, test when sdkConfig.isDebug
        // is "1", and the local switch's environment whenever its Debug flag is on, which beats
        // both. The chosen host goes into the static BaseRequest.HTTP_HOST and the chosen ID is
        // returned.
        Environment env = Environment.getEnv(id);

        // 根据传参
        if (sdkConfig.isDebug != null && TextUtils.equals("1", sdkConfig.isDebug)) {
            env = Environment.getEnv(Environment.TEST.ID);
        }

        if (localSwitchBean.Debug) {
            env = Environment.getEnv(localSwitchBean.environment);
        }

        BaseRequest.HTTP_HOST = env.getHttpIP();
        L.d(TAG, "init Env :" + BaseRequest.HTTP_HOST);
        return env.ID;
    }
}
