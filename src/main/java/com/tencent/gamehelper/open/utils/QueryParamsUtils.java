/*
 * Builds and reads the query parameters that carry an encrypted device payload on a launch link.
 * generateParams and spliceParams collect sign, oaid, uid and storage figures into JSON via
 * getDataObject, encrypt it with a key from getKey, Base64 it, and append it with ca_appId,
 * ca_time, ca_channel and ca_scene. decryptData reverses this by reading ca_time and ca_appId back
 * from the link, so the same key is rebuilt as long as ca_time is the exact millisecond value used
 * when encrypting.
 */
package com.tencent.gamehelper.open.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.gamehelper.open.CampLog;
import com.tencent.gamehelper.open.Config;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryParamsUtils {
    private static String TAG = "QueryParamsUtils";

    /**
     * Key material is appId plus the last two decimal digits of the timestamp, so only 100 keys
     * exist per appId; e.g. appId "123" and time 1700000000042 give "12342", which is then passed
     * through CampMd5Util.getMD5. If that returns null the raw string's bytes become the key, so
     * encrypting and decrypting must take the same branch to agree.
     */
    private static byte[] getKey(String appId, long time) {
        String key = appId + (time % 100);
        String md5Key = CampMd5Util.getMD5(key);
        return md5Key == null ? key.getBytes() : md5Key.getBytes();
    }

    /**
     * 生成第一次query入参参数
     * @param isInstalled  是否已安装App
     */
    public static String generateParams(Config config, String schema, String scene, String appId, boolean isInstalled) {
        // One timestamp feeds both the key and ca_time, which is what lets decryptData rebuild the
        // key from the link alone.
        long currentTime = System.currentTimeMillis();
        byte[] key = getKey(appId, currentTime);
        JSONObject dataObj = getDataObject(config, isInstalled);
        // encryptData yields an empty string on failure, so ca_data can end up empty rather than
        // absent.
        String encodedData =  encryptData(dataObj.toString(), key);
        String finalSchema = schema;
        // When the app is not installed the link is redirected to a fixed landing page, and the
        // original schema travels along in ca_schema instead.
        if (!isInstalled) {
            finalSchema = "https://landing.example/h5/webdist/redirect-app/index.html";
        }
        try {
            Uri uri = Uri.parse(finalSchema);
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("ca_appId", appId);
            builder.appendQueryParameter("ca_data", encodedData);
            builder.appendQueryParameter("ca_time", String.valueOf(currentTime));
            builder.appendQueryParameter("ca_channel", ""); /* 角标传空*/
            builder.appendQueryParameter("ca_scene", scene);
            if (!isInstalled) {
                builder.appendQueryParameter("ca_schema", schema);
            }

            return builder.build().toString();
        } catch (Exception e) {
            CampLog.e(TAG, "schema parse error.e:" + e);
        }
        // On any parse or build error the untouched schema is returned, without any of the ca_
        // parameters.
        return schema;
    }

    public static String urlEncoded(String data) {
        String encodedData;
        try {
            encodedData = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Fallback uses the one-argument encoder, which applies the platform default charset
            // instead of UTF-8.
            encodedData = URLEncoder.encode(data);
        }
        return encodedData;
    }

    public static String urlDecoded(String data) {
        String encodedData;
        try {
            encodedData = URLDecoder.decode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedData = URLDecoder.decode(data);
        }
        return encodedData;
    }

    /**
     * A JSONException leaves a partly filled object, which is still returned and encrypted;
     * install_camp is 1 or 0 from isInstalled.
     */
    private static JSONObject getDataObject(Config config, boolean isInstalled) {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("ca_sub1", config.getSign());
            dataObj.put("ca_sub2", config.getOaid());
            dataObj.put("ca_sub3", config.getUid());
            JSONObject extObj = new JSONObject();
            extObj.put("total_storage", StorageUtils.getTotalStorageSize());
            extObj.put("available_storage", StorageUtils.getAvailableStorageSize());
            extObj.put("install_camp", isInstalled ? 1: 0);
            extObj.put("game_disk_size", config.getGameDiskSize());
            dataObj.put("ext", extObj);
        } catch (JSONException e) {
            CampLog.e("QueryParamsUtils", "getDataObject error", e);
        }
        return dataObj;
    }

    public static String encryptData(String data, byte[] key) {
        try {
            // NO_WRAP keeps the Base64 text free of line breaks, and decryptData decodes with the
            // same flag. Any failure, including one thrown by CampXXTEA, returns an empty string.
            return Base64.encodeToString(CampXXTEA.encrypt(data.getBytes(StandardCharsets.UTF_8), key), Base64.NO_WRAP);
        } catch (Throwable t) {
            CampLog.e("QueryParamsUtils", "encryptData error", t);
        }
        return "";
    }

    /**
     * Requires all three of ca_data, ca_time and ca_appId in the query; otherwise, or for an empty
     * schema, returns null.
     */
    public static String decryptData(String schema) {
        if (TextUtils.isEmpty(schema)) {
            return null;
        }
        Uri uri = Uri.parse(schema);
        Set<String> pNames = uri.getQueryParameterNames();
        if (pNames.contains("ca_data") && pNames.contains("ca_time")
                && pNames.contains("ca_appId") ) {
            String appId = uri.getQueryParameter("ca_appId");
            String caTime = uri.getQueryParameter("ca_time");
            String oldData = uri.getQueryParameter("ca_data");
            return decryptData(oldData, appId, caTime);
        }

        return null;
    }

    public static String decryptData(String data, String appId, String time) {
        try {
            // appId may be empty, but an empty time or data yields null, as does any decode or
            // decrypt error caught below.
            if (TextUtils.isEmpty(time) || TextUtils.isEmpty(data)) {
                return null;
            }
            byte[] base64Data = Base64.decode(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            // An unparseable time becomes 0, giving key suffix "0", which matches only links
            // encrypted at a timestamp ending in 00.
            byte[] decryptData = CampXXTEA.decrypt(base64Data, getKey(appId, safeParseLong(time, 0L)));
            return new String(decryptData,StandardCharsets.UTF_8);
        } catch (Throwable e) {
            CampLog.e("QueryParamsUtils", "decryptData error", e);
        }
        return null;

    }
    public static long safeParseLong(String str, long defaultValue) {
        if (str == null) {
            return defaultValue;
        } else {
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }
    /**
     * 拼接第二次query入参
     */
    public static String spliceParams(Config config, String schema, String scene, String channel, String appId) {
        // Works like generateParams for an installed app, except that the caller's channel goes
        // into ca_channel and the schema is never swapped for the landing page.
        long currentTime = System.currentTimeMillis();
        byte[] key = getKey(appId, currentTime);
        JSONObject dataObj = getDataObject(config, true);
        String encodedData =  encryptData(dataObj.toString(), key);
        try {
            Uri uri = Uri.parse(schema);
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("ca_appId", appId);
            builder.appendQueryParameter("ca_data", encodedData);
            builder.appendQueryParameter("ca_time", String.valueOf(currentTime));
            builder.appendQueryParameter("ca_channel", channel);
            builder.appendQueryParameter("ca_scene", scene);

            return builder.build().toString();
        } catch (Exception e) {
            CampLog.e(TAG, "schema parse error.e:" + e);
        }
        return schema;
    }
}
