/*
 * Small string checks that classify URLs by their prefix and test whether a channel number appears
 * in a comma-separated allow list.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import android.text.TextUtils;

public class CommonUtils {
    public static boolean isLink(String url) {
        final String[] schemeArray = new String[] {
                "http:",
                "https:",
                "file:",
                "ftp",
        };
        for (int i = 0; i < schemeArray.length; i++) {
            if (url.startsWith(schemeArray[i])) return true;
        }
        return false;
    }

    public static boolean isSystemScheme(String url) {
        final String[] schemeArray = new String[] {
                "mailto:",
                "geo:",
                "tel:",
                "smsto:",
        };
        for (int i = 0; i < schemeArray.length; i++) {
            if (url.startsWith(schemeArray[i])) return true;
        }
        return false;
    }

    /**
     * A null, empty or blank list allows every channel. Otherwise each entry is trimmed and
     * compared as text: "1, 2" with channelID 2 returns true, while "12" with channelID 1 returns
     * false.
     */
    public static boolean checkValidPlatform(String validPlatform, int channelID) {
        if (TextUtils.isEmpty(validPlatform) || TextUtils.isEmpty(validPlatform.trim())) return true;

        String channelStr = String.valueOf(channelID);
        if (validPlatform.contains(",")) {
            String[] channels = validPlatform.split(",");
            for (String channel : channels) {
                if (TextUtils.equals(channel.trim(), channelStr)) return true;
            }
        } else {
            if (TextUtils.equals(validPlatform.trim(), channelStr)) return true;
        }
        return false;
    }

}
