/*
 * Encrypts and decrypts strings with AES-CBC, using the first key source that works on the device,
 * in order. The order is a KeyStore AES key (API 23+), then a random 16-character key wrapped by a
 * KeyStore RSA pair and saved in SharedPreferences (API 18+), then a bit-inverted key file in app
 * storage. encrypt prefixes its output with a one-digit key type, followed by the Base64 IV and
 * the Base64 ciphertext. decrypt reads that digit to pick the same key source, so both sides
 * depend on the type ids and the IV length staying fixed. Keys are created on first use and reused
 * afterwards.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class MSDKCryptUtils {

    private static final String POPUP_SP = "POPUP_SP";

    /**
     * Used as the IV size in bytes and as the character length of each generated key string, so
     * both are 128 bits.
     */
    private static final int ivLen = 16;
    private static final String KEY_ALIAS_RSA = "MSDKPopupRSAKey";
    private static final String AndroidKeyStore = "AndroidKeyStore";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    private static final String RSA_BLOCK_MODES = "ECB";
    private static final String RSA_ENCRYPTION_PADDINGS = "PKCS1Padding";
    private static final String KEY_ALIAS_AES = "MSDKPopupAESKey";
    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
    private static final String AES_BLOCK_MODES = "CBC";
    private static final String AES_ENCRYPTION_PADDINGS = "PKCS7Padding";

    private static final String ALGORITHM_AES = "AES";
    private static final String ALGORITHM_RSA = "RSA";
    private static final String AES_UUID = "AES_UUID";

    /**
     * Bytes come from the platform default charset; empty or null input returns "" without
     * touching any key.
     */
    public static String encrypt(Context context, String content) {
        if (TextUtils.isEmpty(content)) return "";

        return encrypt(context, content.getBytes());
    }

    /**
     * The output is "<type id><Base64 IV><Base64 ciphertext>", for example "1" followed by 25 IV
     * characters and then the ciphertext text. Returns "" for empty input or when no key is
     * usable, and null if the cipher throws, so callers must handle both.
     */
    public static String encrypt(Context context, byte[] content) {
        if (context == null || content == null || content.length <= 0) return "";

        try {
            Cipher cipher = Cipher.getInstance(AES_MODE);

            KeyEntry keyEntry = getKey(context);
            if (keyEntry.key == null || keyEntry.type == KeyEntry.Type.UNKNOWN) return "";

            // A fresh random IV on each call makes equal plaintexts encrypt differently, and the
            // IV is stored with the data because decrypt needs it.
            byte[] ivData = getRandomIVData();

            String ivBase64str = Base64.encodeToString(ivData, Base64.DEFAULT);

            IvParameterSpec iv = new IvParameterSpec(ivData);
            cipher.init(Cipher.ENCRYPT_MODE, keyEntry.key, iv);
            byte[] encryptData = cipher.doFinal(content);

            // Base64.DEFAULT ends each encoding with a newline, so the IV part is 25 characters,
            // matching getIvDataBase64Len.
            return keyEntry.type.id + ivBase64str + Base64.encodeToString(encryptData, Base64.DEFAULT);
        } catch (Exception e) {
            MSDKPopupLog.e(e.toString());
            return null;
        }
    }

    public static String decrypt(Context context, String content) {
        if (TextUtils.isEmpty(content)) return "";

        return decrypt(context, content.getBytes(), null);
    }

    public static String decrypt(Context context,
                                 String content,
                                 OnUpdateEncryptionListener listener) {
        if (TextUtils.isEmpty(content)) return "";

        return decrypt(context, content.getBytes(), listener);
    }

    public static String decrypt(Context context, byte[] content) {
        return decrypt(context, content, null);
    }

    /**
     * Needs at least two bytes, and the first byte must be a digit naming the key type. Any other
     * first byte, an unknown type, a missing key or a cipher failure returns "".
     */
    public static String decrypt(Context context,
                                 byte[] content,
                                 OnUpdateEncryptionListener listener) {
        if (context == null || content == null || content.length <= 1) return "";

        int type = -1;

        try {
            type = Integer.valueOf(new String(content, 0, 1));
        } catch (Exception ignore) {
            return "";
        }

        try {
            Key key;

            // The key is chosen by the stored type rather than by the current API level, so a
            // value is decoded with the same kind of key that encrypted it.
            switch (KeyEntry.Type.valueOf(type)) {
                case KEYSTORE_AES:
                    key = getKeyFromKeyStore();
                    break;
                case KEYSTORE_RSA:
                    key = getKeyByRSA(context);
                    break;
                case SIMPLE:
                    key = getSimpleKey(context);
                    break;
                default:
                    return "";
            }

            if (key == null) return "";

            Cipher cipher = Cipher.getInstance(AES_MODE);
            int ivDataLen = getIvDataBase64Len();

            // Bytes 1 through 25 hold the IV text; everything after them is the ciphertext text.
            byte[] ivData = Base64.decode(content, 1, ivDataLen, Base64.DEFAULT);
            IvParameterSpec iv = new IvParameterSpec(ivData);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] decryptedData = cipher.doFinal(Base64.decode(content, 1 + ivDataLen,
                    content.length - 1 - ivDataLen, Base64.DEFAULT));

            // Hands back the plaintext when it was encrypted with a key type lower in order than
            // the one getKey tries first on this API level: types 2 and 3 on API 23+, and type 3
            // on API 18–22.
            if (listener != null) {
                if (type > KeyEntry.Type.KEYSTORE_AES.id
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    listener.onUpdate(decryptedData);
                } else if (type > KeyEntry.Type.KEYSTORE_RSA.id
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    listener.onUpdate(decryptedData);
                }
            }

            return new String(decryptedData);
        } catch (Exception e) {
            MSDKPopupLog.e(e.toString());
        }
        return "";
    }

    /**
     * Base64 length, including line breaks, for ivLen bytes. With ivLen 16: 16/3+1 = 6 groups, 6*4
     * = 24 characters, plus 24/76 = 0 inner line breaks, plus 1 trailing newline = 25.
     */
    private static int getIvDataBase64Len() {
        int base64Len = ivLen / 3 + 1;
        base64Len = base64Len * 4;
        int newLen = (base64Len / 76) + base64Len + 1;

        return newLen;
    }

    private static byte[] getRandomIVData() {

        byte[] iv = new byte[ivLen];

        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        return iv;
    }

    /**
     * Tries the KeyStore AES key on API 23+ and the RSA-wrapped key on API 18–22, and falls back
     * to the file key whenever those return null. type is always set to match the key actually
     * returned.
     */
    @SuppressLint("NewApi")
    private static KeyEntry getKey(Context context) {
        KeyEntry keyEntry = new KeyEntry();

        Key key = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            key = getKeyFromKeyStore();
            keyEntry.type = KeyEntry.Type.KEYSTORE_AES;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            key = getKeyByRSA(context);
            keyEntry.type = KeyEntry.Type.KEYSTORE_RSA;
        }

        if (key == null) {
            key = getSimpleKey(context);
            keyEntry.type = KeyEntry.Type.SIMPLE;
        }

        keyEntry.key = key;
        return keyEntry;
    }

    /**
     * Loads the AES key under KEY_ALIAS_AES, or generates it on the first call. Randomized
     * encryption is turned off because encrypt supplies its own IV, which the KeyStore would
     * otherwise refuse. Returns null below API 23 or on any KeyStore error.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static Key getKeyFromKeyStore() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);

            if (keyStore == null) return null;

            keyStore.load(null);

            if (keyStore.containsAlias(KEY_ALIAS_AES)) {
                return keyStore.getKey(KEY_ALIAS_AES, null);
            } else {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                        AndroidKeyStore);

                KeyGenParameterSpec spec = new KeyGenParameterSpec
                        .Builder(KEY_ALIAS_AES, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(AES_BLOCK_MODES)
                        .setEncryptionPaddings(AES_ENCRYPTION_PADDINGS)
                        .setUserAuthenticationRequired(false)
                        .setRandomizedEncryptionRequired(false)
                        .build();
                keyGenerator.init(spec);
                return keyGenerator.generateKey();
            }
        } catch (Exception e) {
            MSDKPopupLog.e(e.toString());
        }
        return null;
    }

    /**
     * The AES key bytes are a 16-character hex string, and only its RSA-encrypted Base64 form is
     * stored under AES_UUID in POPUP_SP. On first use the string is generated and saved; later
     * calls decrypt it. Returns null if no RSA pair exists or if either RSA step fails.
     */
    private static Key getKeyByRSA(Context context) {
        KeyPair keyPair = getKeyPairFromKeyStore(context);

        if (keyPair == null) return null;

        SharedPreferences sp = context.getSharedPreferences(POPUP_SP, Context.MODE_PRIVATE);

        String encryptUUID = null;
        String uuid;

        if (sp.contains(AES_UUID)) {
            encryptUUID = sp.getString(AES_UUID, "");
        }

        if (TextUtils.isEmpty(encryptUUID)) {
            uuid = UUID.randomUUID().toString().replace("-", "").substring(0, ivLen);

            try {
                encryptUUID = encryptByRSA(uuid, keyPair);
                // commit writes synchronously, so the stored value exists before the key is used
                // to encrypt.
                sp.edit().putString(AES_UUID, encryptUUID).commit();
            } catch (Exception e) {
                MSDKPopupLog.e(e.toString());
                return null;
            }
        } else {
            try {
                uuid = decryptByRSA(encryptUUID, keyPair);
            } catch (Exception e) {
                MSDKPopupLog.e(e.toString());
                return null;
            }
        }

        if (!TextUtils.isEmpty(uuid)) {
            return new SecretKeySpec(uuid.getBytes(), ALGORITHM_AES);
        } else {
            return null;
        }
    }

    /**
     * Stores the 16-character key string, bit-inverted and Base64-encoded, in a hidden file under
     * the app files directory, creating it on the first call. Any exception, including a failed
     * read, returns null.
     */
    private static Key getSimpleKey(Context context) {
        try {
            File file = new File(context.getFilesDir(), ".MSDKPopupConfig/.MSDKPopupConfig");
            if (!file.exists()) {
                File parentDir = file.getParentFile();

                if ((!parentDir.exists() && !parentDir.mkdirs())
                        || !file.createNewFile()) return null;

                String uuid = UUID.randomUUID().toString().replace("-", "").substring(0, ivLen);
                boolean writeSucc = FileUtils.write(file.getAbsolutePath(), simpleEncrypt(uuid).getBytes());

                if (!writeSucc) return null;

                // Write permission is removed once the key is stored; later calls only read the
                // file.
                file.setWritable(false, false);
            }

            byte[] data = FileUtils.read(file);
            String uuid = simpleDecrypt(new String(data));
            return new SecretKeySpec(uuid.getBytes(), ALGORITHM_AES);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Uses PKCS#1 RSA with the public key and returns Base64 with a trailing newline. Throws on
     * empty content or a null pair, and getKeyByRSA turns any throw into a null key.
     */
    private static String encryptByRSA(String content, KeyPair keyPair) throws Exception {
        if (TextUtils.isEmpty(content) || keyPair == null) {
            throw new Exception("content is empty or keyPair is null!");
        }

        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());

        byte[] encryptByte = cipher.doFinal(content.getBytes());

        return Base64.encodeToString(encryptByte, Base64.DEFAULT);
    }

    /**
     * Reverses encryptByRSA with the private key; Base64.decode skips the newline that
     * encryptByRSA appended.
     */
    private static String decryptByRSA(String content, KeyPair keyPair) throws Exception {
        if (TextUtils.isEmpty(content) || keyPair == null) {
            throw new Exception("content is empty or keyPair is null!");
        }

        Cipher cipher = Cipher.getInstance(RSA_MODE);

        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());

        byte[] decryptByte = cipher.doFinal(Base64.decode(content.getBytes(), Base64.DEFAULT));

        return new String(decryptByte);
    }

    /**
     * On the first call, creates a self-signed RSA pair under KEY_ALIAS_RSA, valid for 10 years.
     * Otherwise it rebuilds the pair from the stored private key and the public key of its
     * certificate. Returns null below API 18, on any error, or if the alias holds no private key.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("NewApi")
    private static KeyPair getKeyPairFromKeyStore(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return null;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
            keyStore.load(null);

            if (!keyStore.containsAlias(KEY_ALIAS_RSA)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 10);
                KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(KEY_ALIAS_RSA)
                        .setSubject(new X500Principal("CN=" + KEY_ALIAS_RSA))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime());
                AlgorithmParameterSpec spec = builder.build();

                KeyPairGenerator kpg = KeyPairGenerator.getInstance(ALGORITHM_RSA, AndroidKeyStore);
                kpg.initialize(spec);
                return kpg.generateKeyPair();
            } else {
                Key key = keyStore.getKey(KEY_ALIAS_RSA, null);
                if (key instanceof PrivateKey) { // Get private key and public key
                    Certificate cert = keyStore.getCertificate(KEY_ALIAS_RSA);
                    PublicKey publicKey = cert.getPublicKey();

                    return new KeyPair(publicKey, (PrivateKey) key);
                }
            }
        } catch (Exception e) {
            MSDKPopupLog.e(e.toString());
        }

        return null;
    }

    /**
     * Flips every bit of each byte by XOR with all ones, then Base64-encodes the result.
     * simpleDecrypt undoes this exactly, because flipping twice restores each byte.
     */
    private static String simpleEncrypt(String content) {
        byte[] arr = content.getBytes();
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (byte) (arr[i] ^ 0xFFFFFFFF);
        }

        return Base64.encodeToString(arr, Base64.DEFAULT);
    }

    private static String simpleDecrypt(String content) {
        byte[] arr = Base64.decode(content, Base64.DEFAULT);
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (byte) (arr[i] ^ 0xFFFFFFFF);
        }

        return new String(arr);
    }

    /**
     * Pairs a key with the type id that encrypt writes as the first character of its output.
     */
    private static class KeyEntry {
        public Type type;
        public Key key;

        /**
         * Each id is written as a single character, so it must stay one digit and keep its value,
         * or stored data would map to a different key source.
         */
        public enum Type {
            UNKNOWN(-1),    // 未知
            KEYSTORE_AES(1), // KeyStore + AES + IV
            KEYSTORE_RSA(2), // KeyStore + RSA + IV
            SIMPLE(3);       // 简单算法加密 + IV

            public int id;

            Type(int id) {
                this.id = id;
            }

            /**
             * Maps a stored id to its type; an id that matches nothing gives UNKNOWN, which
             * decrypt treats as unreadable.
             */
            public static Type valueOf(int id) {
                for (Type type : Type.values()) {
                    if (id == type.id) {
                        return type;
                    }
                }
                return UNKNOWN;
            }
        }
    }

    /**
     * Receives the decrypted bytes from decrypt when they were encrypted with a key type lower in
     * order than the one getKey tries first.
     */
    public interface OnUpdateEncryptionListener {
        void onUpdate(byte[] data);
    }
}
