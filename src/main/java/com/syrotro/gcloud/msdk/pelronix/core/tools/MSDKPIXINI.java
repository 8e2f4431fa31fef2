/*
 * Reads key=value settings from MSDKConfig.ini in the app's assets. Every lookup reopens and
 * rescans the file, with no cache. The typed accessors turn raw strings into flags that are true
 * only for "1", a game ID, and a host string. When the file, the key or the current activity is
 * missing, the given default is used.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import android.app.Activity;
import android.text.TextUtils;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

public class MSDKPIXINI {
    private static final String INI_FILE = "MSDKConfig.ini";

    private static final String INI_KEY_MSDK_DEBUG_CHANNEL = "MSDK_DEBUG_CHANNEL";
    private static final String INI_KEY_MSDK_GCLOUD_LOG_ENABLE = "MSDK_GCLOUD_LOG_ENABLE";
    private static final String INI_KEY_MSDK_PIX_FAAS_HOST = "MSDK_PIX_FAAS_HOST";
    private static final String INI_KEY_MSDK_PIX_FAAS_UPDATE = "MSDK_PIX_FAAS_UPDATE";
    private static final String INI_KEY_MSDK_DEBUG = "MSDK_DEBUG";
    private static final String INI_KEY_MSDK_DISABLE_LOG = "MSDK_DISABLE_LOG";
    private static final String INI_KEY_MSDK_GAME_ID = "MSDK_GAME_ID";

    private static final String INI_VAL_ENABLE = "1";
    private static final String INI_VAL_DISABLE = "0";

    private static final String INI_VAL_MSDK_GAME_ID_DEFAULT = "12";

    public static boolean isUseXLog() {
        String v = getValue(INI_KEY_MSDK_GCLOUD_LOG_ENABLE, INI_VAL_DISABLE);
        // Only the value "1" counts as enabled; "true" or "yes" read as disabled.
        return INI_VAL_ENABLE.equalsIgnoreCase(v);
    }

    public static boolean isDebug() {
        String v = getValue(INI_KEY_MSDK_DEBUG, INI_VAL_DISABLE);
        return INI_VAL_ENABLE.equalsIgnoreCase(v);
    }

    public static boolean isClose() {
        String v = getValue(INI_KEY_MSDK_DISABLE_LOG, INI_VAL_DISABLE);
        return INI_VAL_ENABLE.equalsIgnoreCase(v);
    }

    public static int getGameID() {
        String v = getValue(INI_KEY_MSDK_GAME_ID, INI_VAL_MSDK_GAME_ID_DEFAULT);
        // A missing or empty value gives 12. A non-numeric value makes parseInt throw
        // NumberFormatException to the caller.
        return Integer.parseInt(v);
    }

    public static String getFaasHost() {
        return getValue(INI_KEY_MSDK_PIX_FAAS_HOST, "");
    }

    public static boolean isPixFaasUpdate() {
        String v = getValue(INI_KEY_MSDK_PIX_FAAS_UPDATE, "1");
        // Unlike the other flags, this one defaults to "1", so it is on when the key is absent.
        return "1".equals(v);
    }

    /**
     * An empty channel returns false no matter what defaultValue is. Otherwise the key is matched
     * as a substring: with channel "login,pay" and MSDK_DEBUG=1, both "pay" and "log" give true.
     */
    public static boolean getDebugConfig(String key, boolean defaultValue) {
        String v = getValue(INI_KEY_MSDK_DEBUG_CHANNEL, "");
        if (TextUtils.isEmpty(v)) {
            return false;
        }
        return isDebug() && v.contains(key);
    }

    public static String getValue(String key, String defaultValue) {
        Activity activity = MSDKPlatform.getActivityCur();
        // With no current activity there are no assets to read, so the default is returned.
        if (activity == null) {
            return defaultValue;
        }

        String v = "";
        InputStream inputStream = null;
        BufferedReader reader = null;

        try {
            inputStream = activity.getAssets().open(INI_FILE);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            v = parseLine(reader, key);
        } catch (Exception e) {
            MSDKLog.e("", "read INI file error : " + e.getMessage());
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception e) {
                MSDKLog.e("", "read INI file error : " + e.getMessage());
            }

            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
                MSDKLog.e("", "read INI file error : " + e.getMessage());
            }
        }

        // An empty value such as "KEY=" is treated like a missing key, as is any read error, and
        // the default is returned.
        return v.length() == 0 ? defaultValue : v;
    }

    private static String parseLine(BufferedReader reader, String key) throws IOException {
        String v = "";
        String line;
        while ((line = reader.readLine()) != null) {
            // 过滤注释
            int commentPos = line.indexOf('#');
            if (commentPos >= 0) {
                line = line.substring(0, commentPos);
            }

            line = line.trim();
            if (line.matches(".*=.*")) {
                // 分割key、value
                int assignPos = line.indexOf('=');
                String k = line.substring(0, assignPos).trim();
                if (Objects.equals(key, k)) {
                    String value = line.substring(assignPos + 1).trim();
                    v = value;
                    break;
                }
            }
        }

        return v;
    }
}
