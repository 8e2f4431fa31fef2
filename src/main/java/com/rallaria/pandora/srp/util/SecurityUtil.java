/*
 * Hashes bytes to a 32-character lowercase hex MD5 string.
 */
package com.rallaria.pandora.srp.util;

import java.security.MessageDigest;

public class SecurityUtil {
    /** Lower-case hex MD5 of the bytes. */
    public static String encrypt(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking gives 0 to 255, so each byte prints as exactly two digits; -1 becomes ff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
