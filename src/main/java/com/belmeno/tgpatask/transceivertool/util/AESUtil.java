package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the cloud config and the encrypted reports: AES/ECB/PKCS5Padding, the key being the
 * UTF-8 bytes of the key text (32 characters, AES-256), the cipher text in Base64. The server
 * side must use the same mode.
 */
public class AESUtil {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encryptToBase64(String plain, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "aes encrypt failed:" + e);
            return null;
        }
    }

    /** The plain text, or null when the input is not Base64 or does not decrypt with the key. */
    public static String decryptFromBase64(String base64, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(base64.trim()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "aes decrypt failed:" + e);
            return null;
        }
    }
}
