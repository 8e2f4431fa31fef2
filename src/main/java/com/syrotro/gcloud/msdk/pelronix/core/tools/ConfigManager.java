package com.syrotro.gcloud.msdk.pelronix.core.tools;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a key of a [section] of the assets file MSDKConfig.ini, the same file MSDKPIXINI reads
 * without sections. '#' starts a comment; keys and values are trimmed.
 */
public class ConfigManager {
    private static final String INI_FILE = "MSDKConfig.ini";
    private static volatile ConfigManager instance;
    private final Context context;

    private ConfigManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ConfigManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns "" when the file, the section or the key is absent.
     */
    public String readProperties(String section, String key) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(INI_FILE), StandardCharsets.UTF_8))) {
            String current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                int commentPos = line.indexOf('#');
                if (commentPos >= 0) {
                    line = line.substring(0, commentPos);
                }
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = line.substring(1, line.length() - 1).trim();
                } else if (section.equals(current) && line.indexOf('=') > 0
                        && key.equals(line.substring(0, line.indexOf('=')).trim())) {
                    return line.substring(line.indexOf('=') + 1).trim();
                }
            }
        } catch (Exception e) {
            MSDKLog.e("", "read " + INI_FILE + " error : " + e.getMessage());
        }
        return "";
    }
}
