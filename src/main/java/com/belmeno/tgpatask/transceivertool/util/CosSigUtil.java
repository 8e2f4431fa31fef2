package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * Ids and digests for uploads and events.
 */
public class CosSigUtil {
    /** A random UUID as 32 hex characters, without dashes. */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Lowercase hex MD5 of the bytes, or "" if MD5 is unavailable. */
    public static String md5(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "md5 failed:" + e);
            return "";
        }
    }

    /** Lowercase hex MD5 of the file's content, or "" if it can't be read. */
    public static String getFileMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "file md5 failed:" + e);
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
