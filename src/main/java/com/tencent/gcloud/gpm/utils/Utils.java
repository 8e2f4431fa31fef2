package com.tencent.gcloud.gpm.utils;

public class Utils {
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Pads with '0' or cuts to 32 characters, the length of an AES-256 key.
     */
    public static String alignString2Len32(String str) {
        StringBuilder sb = new StringBuilder(str == null ? "" : str);
        while (sb.length() < 32) {
            sb.append('0');
        }
        return sb.substring(0, 32);
    }
}
