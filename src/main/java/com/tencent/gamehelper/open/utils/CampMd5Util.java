/*
 * Hashes text to a lowercase hex MD5 digest and logs through CampLog on failure; a null text
 * throws inside the try, so it also yields null.
 */
package com.tencent.gamehelper.open.utils;

import com.tencent.gamehelper.open.CampLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class CampMd5Util {

    /**
     * Lowercase hex MD5 of the UTF-8 bytes, or null when it can't be computed.
     */
    public static String getMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps each byte's leading zero, so 0x0a becomes "0a" and the 16-byte digest
                // always gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            CampLog.e("CampMd5Util", "getMD5 error", e);
            return null;
        }
    }
}
