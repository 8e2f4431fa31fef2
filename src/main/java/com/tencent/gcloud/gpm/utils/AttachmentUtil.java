/*
 * Builds the encoded values an upload request needs: Base64 text, the Base64 of a body's MD5
 * digest, and an Authorization value made by two chained HMAC-SHA1 steps over a canonical request.
 * Every method is static and keeps no state. The hashing methods log any failure and return an
 * empty string rather than throwing.
 */
package com.tencent.gcloud.gpm.utils;

import android.util.Base64;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodings for COS uploads: Base64, the Base64 MD5 of a body (Content-MD5) and the COS request
 * signature (HMAC-SHA1 over the method, path and signed headers, as COS documents it).
 */
public class AttachmentUtil {
    public static String toBase64String(String text) {
        // NO_WRAP keeps the output on one line, so it can go into a header.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String toMd5ByteToBase64String(String text) {
        return toMd5ByteToBase64String(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String toMd5ByteToBase64String(byte[] data) {
        try {
            // The raw 16-byte digest is Base64-encoded rather than hex, which always gives 24
            // characters ending in "==".
            byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
            return Base64.encodeToString(md5, Base64.NO_WRAP);
        } catch (Exception e) {
            GPMLogger.e("md5 failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * The Authorization value for a request signed with the given keys, valid from startSec to
     * endSec (Unix seconds).
     */
    public static String cosSignature(String secretKey, String secretId, Map<String, String> signedHeaders,
                                      String method, long startSec, long endSec, String uriPath) {
        try {
            // Example: startSec 1000 and endSec 1600 give "1000;1600". This serves as both the
            // sign time and the key time.
            String keyTime = startSec + ";" + endSec;
            Map<String, String> headers = new TreeMap<>();
            for (Map.Entry<String, String> entry : signedHeaders.entrySet()) {
                // Keys are lowercased, values are URL-encoded, and the TreeMap sorts by key.
                // {Host: a.b, Content-MD5: x==} becomes content-md5=x%3D%3D, then host=a.b. Keys
                // that differ only in case end up as one entry.
                headers.put(entry.getKey().toLowerCase(Locale.ROOT), URLEncoder.encode(entry.getValue(), "utf-8"));
            }
            StringBuilder headerList = new StringBuilder();
            StringBuilder headerString = new StringBuilder();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // A separator goes before every entry but the first, giving the list
                // "content-md5;host" and the string "content-md5=x%3D%3D&host=a.b".
                if (headerList.length() > 0) {
                    headerList.append(';');
                    headerString.append('&');
                }
                headerList.append(entry.getKey());
                headerString.append(entry.getKey()).append('=').append(entry.getValue());
            }
            // The empty middle line is the query-parameter line, which matches the empty
            // q-url-param-list in the result.
            String httpString = method.toLowerCase(Locale.ROOT) + "\n" + uriPath + "\n\n" + headerString + "\n";
            String stringToSign = "sha1\n" + keyTime + "\n" + hex(MessageDigest.getInstance("SHA-1")
                    .digest(httpString.getBytes(StandardCharsets.UTF_8))) + "\n";
            // The hex text of HMAC(secretKey, keyTime), not its bytes, is the key for the second
            // HMAC over stringToSign.
            String signKey = hex(hmacSha1(secretKey, keyTime));
            String signature = hex(hmacSha1(signKey, stringToSign));
            return "q-sign-algorithm=sha1&q-ak=" + secretId + "&q-sign-time=" + keyTime + "&q-key-time=" + keyTime
                    + "&q-header-list=" + headerList + "&q-url-param-list=&q-signature=" + signature;
        } catch (Exception e) {
            GPMLogger.e("cosSignature failed: " + e.getMessage());
            return "";
        }
    }

    private static byte[] hmacSha1(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatting a Byte with %x adds 256 to a negative value, so each byte gives exactly
            // two digits; (byte) -1 gives "ff".
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }
}
