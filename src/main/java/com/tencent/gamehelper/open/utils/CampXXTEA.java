/*
 * Encrypts and decrypts byte arrays with XXTEA. Bytes are packed into little-endian ints, the
 * rounds run in place on that int array, and the ints are unpacked back to bytes. Encryption packs
 * the plaintext length in as an extra word before the rounds, and decryption checks that word and
 * uses it to trim the padding.
 */
package com.tencent.gamehelper.open.utils;

/**
 * XXTEA block cipher over little-endian 32-bit words. The key is its first 16 bytes (zero-padded
 * when shorter); encrypt appends the data length as a last word, which decrypt checks and strips
 * (null for data that encrypt can't have made). Empty data is returned as is.
 */
public class CampXXTEA {
    private static final int DELTA = 0x9E3779B9;

    public static byte[] encrypt(byte[] data, byte[] key) {
        if (data.length == 0) {
            return data;
        }
        return toBytes(encrypt(toInts(data, true), toInts(fixKey(key), false)), false);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        if (data.length == 0) {
            return data;
        }
        return toBytes(decrypt(toInts(data, false), toInts(fixKey(key), false)), true);
    }

    private static int mx(int sum, int y, int z, int p, int e, int[] k) {
        return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
    }

    private static int[] encrypt(int[] v, int[] k) {
        int n = v.length - 1;
        if (n < 1) {
            return v;
        }
        int z = v[n];
        int sum = 0;
        // The round count is 6 + 52/(n+1). Two words (n=1) get 32 rounds; 53 or more words get the
        // minimum of 6.
        for (int q = 6 + 52 / (n + 1); q > 0; q--) {
            sum += DELTA;
            int e = (sum >>> 2) & 3;
            for (int p = 0; p <= n; p++) {
                int y = v[p == n ? 0 : p + 1];
                z = v[p] += mx(sum, y, z, p, e, k);
            }
        }
        return v;
    }

    private static int[] decrypt(int[] v, int[] k) {
        int n = v.length - 1;
        if (n < 1) {
            return v;
        }
        int y = v[0];
        // Starts sum where encryption ended and walks the words and rounds in reverse, so each
        // step undoes its encryption step. int overflow wraps the same way in both directions.
        int sum = (6 + 52 / (n + 1)) * DELTA;
        while (sum != 0) {
            int e = (sum >>> 2) & 3;
            for (int p = n; p >= 0; p--) {
                int z = v[p == 0 ? n : p - 1];
                y = v[p] -= mx(sum, y, z, p, e, k);
            }
            sum -= DELTA;
        }
        return v;
    }

    private static byte[] fixKey(byte[] key) {
        byte[] fixed = new byte[16];
        System.arraycopy(key, 0, fixed, 0, Math.min(16, key.length));
        return fixed;
    }

    private static int[] toInts(byte[] data, boolean includeLength) {
        // Rounds up to whole words, so 5 bytes need 2 ints, plus one more int for the length when
        // includeLength is set.
        int n = (data.length + 3) >>> 2;
        int[] result = new int[includeLength ? n + 1 : n];
        if (includeLength) {
            result[n] = data.length;
        }
        for (int i = 0; i < data.length; i++) {
            // Byte i goes into word i/4 at bit offset 8*(i%4), which gives little-endian order.
            result[i >>> 2] |= (data[i] & 0xff) << ((i & 3) << 3);
        }
        return result;
    }

    private static byte[] toBytes(int[] data, boolean includeLength) {
        int n = data.length << 2;
        if (includeLength) {
            int m = data[data.length - 1];
            // The stored length must fit in the words before the length word, with at most 3
            // padding bytes. For 3 ints (n=12) only lengths 5..8 pass: the two data words hold 8
            // bytes, and at least 5 of them must be used.
            if (m < n - 7 || m > n - 4) {
                return null;
            }
            n = m;
        }
        byte[] result = new byte[n];
        for (int i = 0; i < n; i++) {
            // Writes the low byte of each shifted word, which inverts the packing in toInts.
            result[i] = (byte) (data[i >>> 2] >>> ((i & 3) << 3));
        }
        return result;
    }
}
