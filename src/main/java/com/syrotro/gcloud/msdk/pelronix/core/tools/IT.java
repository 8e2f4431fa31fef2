/*
 * Gathers static helpers that the SDK's platform code calls directly: reading one field out of
 * JSON text with a fallback, saving and shrinking bitmaps, package, permission and device queries,
 * reading a channel ID or tracker token stored in the app's own APK, building sequence IDs,
 * looking up localized return messages, and passing config reads and reports through to MSDKTools,
 * MSDKPIXINI and MSDKReport. The only mutable static state is the counter behind createSequenceId.
 * httpGet runs each request on a new thread and answers through an MSDKInnerCallback. queryBitmap
 * builds on it, mixing synchronous file and content URI loads with these downloads and handing one
 * combined map to its callback.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.LocaleList;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.api.report.MSDKReport;
import com.syrotro.gcloud.msdk.api.tools.MSDKTools;
import com.syrotro.gcloud.msdk.core.MSDKInnerCallback;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.common.MSDKFile;
import com.syrotro.gcloud.msdk.pelronix.core.tools.apkchannel.v1.ApkExternalInfoTool;
import com.syrotro.gcloud.msdk.pelronix.core.tools.apkchannel.v2.ApkChannelTool;
import com.syrotro.gcloud.msdk.tools.MSDKDeviceInfo;
import com.syrotro.gcloud.msdk.tools.Trace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class IT {
    /**
     * Counter appended as the last part of every sequence ID. It is a plain static int shared by
     * all callers, and createSequenceId wraps it before it can grow past 420000000.
     */
    private static int seqIdPrimaryIndex = 0;


    /**
     * Alert by platform, shown as a long toast on the UI thread.
     */
    public static void showEnvAlert(final String alertString) {
        // The activity is read once and captured by the runnable. When there is none, the alert is
        // dropped and only an error is logged.
        final Activity activity = MSDKPlatform.getActivity();
        if (activity == null) {
            MSDKLog.e("", "MSDKPlatform.getActivity() is null");
            return;
        }
        // A Toast has to be shown on the UI thread, so posting it here lets callers on any thread
        // raise the alert.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, alertString, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Lets callers reach the MetaDataUtils helpers as IT.Meta. It adds no members of its own.
     */
    public static class Meta extends MetaDataUtils {
    }


    /**
     * Parses the whole JSON text again on every call. Null or empty text, a missing key and a
     * parse or type error all return defaultValue, so the caller cannot tell these cases apart.
     */
    public static String getJsonString(String json, String key, String defaultValue) {
        if (isEmpty(json)) {
            return defaultValue;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);

            if (jsonObject.has(key))
                return jsonObject.getString(key);
        } catch (JSONException e) {
            MSDKLog.d("", e.getMessage());
        }
        return defaultValue;
    }

    /**
     * Uses -1 as the fallback, so a stored value of -1 looks the same as a missing key.
     */
    public static int getJsonInt(String json, String key) {
        return getJsonInt(json, key, -1);
    }
    /**
     * Has the same fallback rules as the string reader. A value that org.json cannot read as an
     * int raises JSONException, which is logged at debug level, and the method returns
     * defaultValue.
     */
    public static int getJsonInt(String json, String key, int defaultValue) {
        if (isEmpty(json)) {
            return defaultValue;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);

            if (jsonObject.has(key))
                return jsonObject.getInt(key);
        } catch (JSONException e) {
            MSDKLog.d("", e.getMessage());
        }
        return defaultValue;
    }

    /**
     * Reads a long with the same fallback rules. Use this rather than getJsonInt for values such
     * as millisecond timestamps that do not fit in an int.
     */
    public static long getJsonLong(String json, String key, long defaultValue) {
        if (isEmpty(json)) {
            return defaultValue;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has(key))
                return jsonObject.getLong(key);
        } catch (JSONException e) {
            MSDKLog.d("", e.getMessage());
        }
        return defaultValue;
    }


    /**
     * Returns defaultValue for empty text, a missing key, or a value that cannot be read as a
     * boolean.
     */
    public static boolean getJsonBoolean(String json, String key, boolean defaultValue) {
        if (isEmpty(json)) {
            return defaultValue;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);

            if (jsonObject.has(key))
                return jsonObject.getBoolean(key);
        } catch (JSONException e) {
            MSDKLog.d("", e.getMessage());
        }
        return defaultValue;
    }

    /**
     * getIdentifier returns 0 when no resource matches. This method prints a stack trace as a
     * diagnostic but still returns 0, so callers must check for it before using the ID.
     */
    public static int loadIdByResource(Resources resources, String name, String type, String pkgName) {
        int resId = resources.getIdentifier(name, type, pkgName);
        if (resId == 0) {
            new Exception(String.format("Resources %s [type = %s, pkg = %s] is not found", name, type, pkgName)).printStackTrace();
        }
        return resId;
    }

    /**
     * Writes a JPEG named prefix + current millis + ".jpeg" into the folder chosen by
     * getStoragePath. For example, prefix "shot_" at time 1700 gives "shot_1700.jpeg".
     */
    public static File saveBitmapToLocal(Context context, Bitmap bt, String folderName, String prefix, int quality) {
        File dir = getStoragePath(context, folderName);
        File imageFile = new File(dir, prefix + System.currentTimeMillis() + ".jpeg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            // Clamps quality into the 1 to 100 range that Bitmap.compress accepts. For example, 0
            // becomes 1 and 150 becomes 100.
            if (quality < 1) {
                quality = 1;
            } else if (quality > 100) {
                quality = 100;
            }
            bt.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            // The bitmap is recycled here, so the caller must not draw or read bt after this call.
            bt.recycle();
            fos.close();
        } catch (FileNotFoundException e) {
            MSDKLog.e("", "saveBitmapTo " + folderName + " : " + e.getMessage());
        } catch (IOException e) {
            MSDKLog.e("", "saveBitmapTo " + folderName + " : " + e.getMessage());
        }
        // The File is returned even when opening or writing failed. Callers should check that it
        // exists before using it.
        return imageFile;
    }


    /**
     * Returns the package name, not the visible label. It returns "" when the context is null or
     * the lookup throws.
     */
    public static String getAppName(Context context) {
        String appName = "";
        try {
            if (context != null) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appName = packageInfo.packageName;
            }
        } catch (Exception e) {
            MSDKLog.e("", e.getMessage());
        }
        return appName;
    }

    public static String addQueryParameter(String url, String key, String value) {
        if (isEmpty(key)) {
            return url;
        }
        try {
            Uri uri = Uri.parse(url);
            return uri.buildUpon().appendQueryParameter(key, value).build().toString();
        } catch (Exception e) {
            MSDKLog.e("", e.getMessage());
        }
        return url;
    }

    /**
     * size is a pixel budget, so each side is measured against sqrt(size). The scale takes the
     * smaller of the two ratios. For example, size 1,000,000 with a 2000x1500 bitmap gives limit
     * 1000, ratios 0.5 and 0.667, scale 0.5, and 1000x750.
     */
    public static Bitmap imageCompress(Bitmap bitmap, int size) {
        double maxWidthOrHeight = Math.sqrt(size);

        // Only shrinks. A bitmap with both sides within the limit is returned as the same
        // instance.
        if (bitmap.getWidth() > maxWidthOrHeight || bitmap.getHeight() > maxWidthOrHeight) {
            Matrix matrix = new Matrix();

            double scale = Math.min(maxWidthOrHeight / bitmap.getWidth(), maxWidthOrHeight / bitmap.getHeight());
            matrix.postScale((float) scale, (float) scale);
            // Scaling creates a new bitmap with filtering. The input bitmap is not recycled here.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }


    public static boolean isDebug() {
        return MSDKPIXINI.isDebug();
    }

    /**
     * Whitespace counts as content, so " " is non-empty here.
     */
    public static boolean isNonEmpty(String str) {
        return str != null && str.length() > 0;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmpty(List collection) {
        return (collection == null || collection.isEmpty());
    }
    public static boolean isEmpty(Map map) {
        return (map == null || map.isEmpty());
    }

    public static String getJsonString(String json, String key) {
        if (isEmpty(json)) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(json);

            if (jsonObject.has(key))
                return jsonObject.getString(key);
        } catch (JSONException e) {
            MSDKLog.e("", e.getMessage());
        }
        return "";
    }

    /**
     * Reads the config value as a comma list, trims each entry and compares ignoring case. For
     * example, config "a, B" with key "b" returns true. A missing config splits into a single ""
     * entry.
     */
    public static boolean isInConfigList(String key, String listName) {
        String[] configParams = getConfig(listName, "").split(",");
        for (String temp : configParams) {
            if (temp.trim().equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns 0 when the context is null or the package lookup fails, which puts callers such as
     * checkPermission on the pre-Android-6 path.
     */
    public static int getTargetApi(Context context) {
        int targetSdkVersion = 0;
        if (null != context) {
            try {
                // Get the android package info
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Get the version of the target api
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                MSDKLog.e("", e.getMessage());
            }
        }
        return targetSdkVersion;
    }


    public static boolean checkPermission(Context context, String permission) {
        // Runtime permission checks apply only when both the device and the app's target API are
        // at least Android 6. Otherwise a permission is treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && IT.getTargetApi(context) >= Build.VERSION_CODES.M) {
            MSDKLog.d("", "Android version is up 6, check permission");
            if (context == null) {
                MSDKLog.e("", "context is null, return false");
                return false;
            } else {
                int checkCallPhonePermission = context.checkSelfPermission(permission);
                MSDKLog.d("", "Permission " + permission + " check result:" + checkCallPhonePermission);
                if (checkCallPhonePermission == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            MSDKLog.d("", "Android version is below 6\uff0c returns true");
            return true;
        }
    }

    public static String getIMEI(Context context) {
        String deviceId = MSDKDeviceInfo.getDeviceId(context);
        // Null and the two fixed device IDs listed here are all reported as "", so callers only
        // ever see a real value or an empty string.
        return deviceId != null && !deviceId.equals("000000000000000") && !deviceId.equals("012345678912345") ? deviceId : "";
    }

    public static String getAndroidId(Context context) {
        return MSDKDeviceInfo.getAndroidId(context);
    }

    /**
     * Reads the channel ID stored in the app's own APK file. V3 and V2 signing both use
     * ApkChannelTool, and the V1 reader is used only when neither flag is set. An IOException or
     * an empty result falls back to "00000000". MSDKPlatform.getActivity() must be non-null before
     * this call.
     */
    public static String getConfigChannelID(String seqID, boolean v3SigningEnable, boolean v2SigningEnable) {
        String channel = null;

        Activity act = MSDKPlatform.getActivity();
        String apkSelfFilePath = act.getPackageCodePath();
        try {
            String comment = null;

            if(v3SigningEnable) {
                MSDKLog.d(seqID , "V3 Signing Enabled : true");
                comment = ApkChannelTool.readChannel(apkSelfFilePath);
            } else if (v2SigningEnable) {
                MSDKLog.d(seqID , "V2 Signing Enabled : true");
                comment = ApkChannelTool.readChannel(apkSelfFilePath);
            }else {
                MSDKLog.d(seqID , "V3 and V2 Signing Enabled : false");
                comment = ApkExternalInfoTool.readChannelId(new File(apkSelfFilePath));
            }
            MSDKLog.d(seqID , "APK comment : " + comment);

            channel = comment;

        } catch (IOException e) {
            MSDKLog.e(seqID , "getConfigChannelID with error : " + e.getMessage());
            MSDKLog.d(seqID, "Read apk file for channelId Error");
        }
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        } else {
            MSDKLog.d(seqID, "nothing read from apk, so return 00000000");
            return "00000000";
        }

    }

    /**
     * Chooses the reader from config MSDK_V2_SIGN_ENABLE, which defaults to true, and reads the
     * token from the app's own APK. It returns "" rather than null when nothing is found or
     * reading fails. An activity must be available.
     */
    public static String getAdjustTrackerToken() {
        String trackerToken = null;

        Activity act = MSDKPlatform.getActivity();
        String apkSelfFilePath = act.getPackageCodePath();
        try {
            String comment = null;
            if(IT.getConfig("MSDK_V2_SIGN_ENABLE", true)) {
                MSDKLog.d("", "V2SigningEnabled: true");
                comment = ApkChannelTool.readAdjustTrackerToken(apkSelfFilePath);
            } else {
                MSDKLog.d("", "V2SigningEnabled: false");
                comment = ApkExternalInfoTool.readAdjustTrackerToken(new File(apkSelfFilePath));
            }
            MSDKLog.d("", "Comment: " + comment);
            trackerToken = comment;
        } catch (IOException e) {
            e.printStackTrace();
            MSDKLog.d("", "Read apk file for adjust tracker token error");
        }
        if (isNonEmpty(trackerToken)) {
            return trackerToken;
        } else {
            MSDKLog.d("", "nothing read from apk, so return empty");
            return "";
        }
    }


    /**
     * Returns false for empty text, a missing key or a bad value, and logs parse errors at error
     * level, unlike the overload with a default.
     */
    public static boolean getJsonBoolean(String json, String key) {
        if (isEmpty(json)) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has(key))
                return jsonObject.getBoolean(key);
        } catch (JSONException e) {
            MSDKLog.e("", e.getMessage());
        }
        return false;
    }

    public static File getStoragePath(Context context, String folderName) {
        File dir = null;
        // Uses the app-specific external folder when external storage is mounted or cannot be
        // removed. Otherwise it uses folderName under the internal files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            dir = context.getExternalFilesDir(folderName);
        } else {
            File path = context.getFilesDir();
            dir = new File(path, folderName);
            if (!dir.exists()) {
                // A failed mkdir is only logged, so the returned File may point to a folder that
                // does not exist.
                boolean mk = dir.mkdir();
                if (!mk) {
                    MSDKLog.d("", "make dir " + folderName + " failed.");
                }
            }
        }
        return dir;
    }

    /**
     * Default connect and read timeout of 15000 ms for httpGet. Config key MSDK_HTTP_TIMEOUT can
     * override it, and it is read as a string of milliseconds.
     */
    protected static final int DEFAULT_TIME_OUT = 15 * 1000;
    protected static final String LABEL_HTTP_TIMEOUT = "MSDK_HTTP_TIMEOUT";

    /**
     * Builds "gameID-uuid-millis-index". For example, game ID "G", time 1000 and index 5 give
     * "G-<uuid>-1000-5". The UUID itself contains hyphens, so splitting the ID on "-" does not
     * give four parts.
     */
    public static String createSequenceId() {
        String gameID = MSDKPIXINI.getValue("MSDK_GAME_ID", "");
        String uuid = UUID.randomUUID().toString();
        long time = System.currentTimeMillis();
        // Wraps the counter before it grows large. After reaching 420000000 it resets, and the
        // next ID ends in 1.
        if (seqIdPrimaryIndex >= 420000000) {
            seqIdPrimaryIndex = 0;
        }
        seqIdPrimaryIndex++;
        return String.format("%s-%s-%d-%d", gameID, uuid, time, seqIdPrimaryIndex);
    }


    /**
     * Sends a "plugin-operate-callback" message to the JS side, with the observer ID and the
     * serialized MSDKRet as arguments. If ret cannot be converted to JSON, nothing is sent and
     * only an error is logged.
     */
    public static void onPluginRetCallback(int observerID, MSDKRet ret, String seqID) {
        HashMap<String, String> args = new HashMap<>();
        args.put("observerID", String.valueOf(observerID));
        try {
            args.put("ret",ret.toJSONString());
            MSDKPIXMessageUtils.sendMsgToJs(seqID, "plugin-operate-callback", args);
        } catch (JSONException e) {
            MSDKLog.e(seqID, "can not convert MSDKRet to Json String");
        }

    }

    /**
     * Looks up the message for retCode in the localized MSDKRetMsg asset,
     * falling back to MSDKRetMsg.json.
     */
    public static String getRetMsg(int retCode) {
        Locale locale;
        // On API 24 and later the first entry of the user's locale list is used. Older versions
        // use the default Locale.
        if (Build.VERSION.SDK_INT >= 24) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        String language = locale.getLanguage();

        // For example, language "fr" looks for MSDKRetMsg_fr.json. A missing or empty file falls
        // back to MSDKRetMsg.json.
        String regMsgFileName = String.format("MSDKRetMsg_%s.json", language);
        String retMsg = MSDKFile.readAsset(MSDKPlatform.getActivityCur(), regMsgFileName);
        if (TextUtils.isEmpty(retMsg)) {
            retMsg = MSDKFile.readAsset(MSDKPlatform.getActivityCur(), "MSDKRetMsg.json");
        }
        try {
            if (!TextUtils.isEmpty(retMsg)) {
                JSONObject retMsgObj = new JSONObject(retMsg);
                // Keys are the decimal code as a string, so retCode 11 reads key "11". A missing
                // key throws, the exception is caught, and the method returns "".
                return retMsgObj.getString(String.valueOf(retCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }


    public static void reportLog(String type, String seqID, String extra) {
        Trace tmp = new Trace();
        // Passes type as the plugin name, no plugin or SDK versions, and the class, method and
        // line fields of a new Trace.
        IT.reportNative(type, null, null, null, tmp.clazzName, tmp.methodName, tmp.lineNum, seqID, extra);
    }

    public static void reportPlugin(String pluginVer, String sdkName, String sdkVer, String seqID, String extra) {
        Trace tmp = new Trace();
        // Uses the Trace class name both as the plugin name and as the class name.
        IT.reportNative(tmp.clazzName, pluginVer, sdkName, sdkVer, tmp.clazzName, tmp.methodName, tmp.lineNum, seqID, extra);
    }

    public static void reportNative(String pluginName, String pluginVer, String sdkName, String sdkVersion, String clzName, String methodName, int lineNum, String seqID, String extra) {
        MSDKReport.reportNative(pluginName, pluginVer, sdkName, sdkVersion, clzName, methodName, lineNum, seqID, extra);
    }

    /**
     * The getConfig overloads pass straight through to MSDKTools, with the type chosen by the
     * default value's type.
     */
    public static boolean getConfig(String key, boolean defVal) {
        return MSDKTools.getConfig(key, defVal);
    }

    public static int getConfig(String key, int defVal) {
        return MSDKTools.getConfig(key, defVal);
    }

    public static long getConfig(String key, long defVal) {
        return MSDKTools.getConfig(key, defVal);
    }

    public static String getConfig(String key, String defVal) {
        return MSDKTools.getConfig(key, defVal);
    }
    public static boolean getDebugConfig(String key, boolean defVal) {
        return MSDKPIXINI.getDebugConfig(key, defVal);
    }

    /**
     * Each call starts a new thread, so callbacks run on that worker thread, not on the caller's
     * thread. A 200 status delivers the body through onNotify. Any other status or an IOException
     * delivers onNotify(null). A timeout delivers onResult(new MSDKRet()) instead.
     */
    public static void httpGet(final String url, final MSDKInnerCallback<byte[]> callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                HttpURLConnection httpURLConnection = null;
                try {
                    MSDKLog.d("", "MSDK httpGet url: " + url);
                    URL urlStr = new URL(url);
                    httpURLConnection = (HttpURLConnection) urlStr.openConnection();
                    httpURLConnection.setRequestMethod("GET");
                    // The timeout is stored as a string and applied both to connecting and to each
                    // read.
                    String timeout = getConfig(LABEL_HTTP_TIMEOUT, Integer.toString(DEFAULT_TIME_OUT));
                    httpURLConnection.setConnectTimeout(Integer.parseInt(timeout));
                    httpURLConnection.setReadTimeout(Integer.parseInt(timeout));
                    httpURLConnection.connect();

                    int responseCode = httpURLConnection.getResponseCode();
                    // Only exactly 200 counts as success. Other 2xx codes take the null branch.
                    if (responseCode == 200) {
                        MSDKLog.d("", "MSDK HTTP responseCode: " + responseCode + ", url: " + urlStr);
                        InputStream inputStream = httpURLConnection.getInputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Copies the body in 1024-byte chunks until read returns -1, so the whole
                        // response is held in memory.
                        while ((len = inputStream.read(buffer)) != -1) {
                            byteArrayOutputStream.write(buffer, 0, len);
                        }
                        byteArrayOutputStream.close();
                        inputStream.close();
                        callback.onNotify(byteArrayOutputStream.toByteArray());
                    } else {
                        MSDKLog.d("", "MSDK HTTP return host error responseCode: " + responseCode + ", url: " + urlStr);
                        callback.onNotify(null);
                    }

                } catch (SocketTimeoutException e) {
                    MSDKLog.d("", "MSDK HTTP request failed, timeout");
                    callback.onResult(new MSDKRet());
                } catch (IOException e) {
                    MSDKLog.d("", "MSDK HTTP request failed : " + e.getMessage());
                    // Like a non-200 status, so that callers such as queryBitmap still deliver.
                    callback.onNotify(null);
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /** True when each of the first count paths has finished. */
    private static boolean allPathsDone(boolean[] done, int count) {
        // Only the first count slots are checked. The caller passes the number of paths so that
        // the extra last slot is left out.
        for (int j = 0; j < count; j++) {
            if (!done[j]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads each path into a map keyed by the path and calls callback.onNotify once with that map.
     * Existing files are decoded at once, strings matching Patterns.WEB_URL are downloaded through
     * httpGet, and anything else is opened as a content URI. Null or empty paths and failed URI
     * loads leave no entry.
     */
    public static void queryBitmap(final MSDKInnerCallback<HashMap<String, Bitmap>> callback, String... paths) {
        MSDKLog.d("","[ " + callback.getInvokeSeqId() + " ] path : " + Arrays.deepToString(paths));
        try {
            final int length = paths.length;
            //one flag per path, plus one extra slot
            final boolean[] isCanCallbackNow = new boolean[length + 1];
            for (int i = 0; i < length; i++) {
                isCanCallbackNow[i] = true;
            }
            //isCanCallbackNow[length] shows whether the loop has reached the last path
            isCanCallbackNow[length] = false;
            final HashMap<String, Bitmap> bitmapHashMap = new HashMap<>();
            // The loop holds the lock on the map, so download callbacks on other threads wait
            // until every download has started and the final check has run. Under this lock only
            // the caller or the last callback to finish can see all slots true, so the result is
            // delivered once.
            synchronized (bitmapHashMap) {

            for (int i = 0; i < length; i++) {
                final String path = paths[i];
                final int curIndex = i;
                if (i == length - 1) {
                    isCanCallbackNow[length] = true;
                }
                if (IT.isNonEmpty(path)) {
                    File file = new File(path);

                    if (file.isFile()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);
                        // The bounds-only decode lets a size check run before any pixels are
                        // loaded. The limit is 16,777,216 pixels. For example, a 5000x4000 image
                        // (20,000,000 pixels) is stored as a null entry.
                        if (options.outWidth * options.outHeight <= 4096 * 4096) {
                            Bitmap bitmap = BitmapFactory.decodeFile(path);
                            bitmapHashMap.put(path, bitmap);
                        } else {
                            MSDKLog.e("","[ " + callback.getInvokeSeqId() + " ] current image size is "  + options.outWidth + " * " + options.outHeight + " bigger than 4096 * 4096");
                            bitmapHashMap.put(path, null);
                        }
                    } else {
                        Pattern pattern = Patterns.WEB_URL;
                        if (pattern.matcher(path).matches()) {
                            //Url case
                            isCanCallbackNow[curIndex] = false;
                            httpGet(path, new MSDKInnerCallback<byte[]>() {
                                @Override
                                public void onNotify(byte[] result) {
                                    // An empty or missing body stores a null bitmap under the
                                    // path, so the key is still present.
                                    Bitmap bitmap = null;
                                    if (result != null && result.length > 0) {
                                        bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
                                    } else {
                                        MSDKLog.d("","[ " + callback.getInvokeSeqId() + " ] image from url is empty");
                                    }
                                    synchronized (bitmapHashMap) {
                                        bitmapHashMap.put(path, bitmap);
                                        isCanCallbackNow[curIndex] = true;
                                        if (allPathsDone(isCanCallbackNow, length) && isCanCallbackNow[length]) {
                                            callback.onNotify(bitmapHashMap);
                                        }
                                    }

                                }

                                @Override
                                public void onResult(MSDKRet ret) {
                                    synchronized (bitmapHashMap) {
                                        isCanCallbackNow[curIndex] = true;
                                        if (allPathsDone(isCanCallbackNow, length) && isCanCallbackNow[length]) {
                                            callback.onNotify(bitmapHashMap);
                                        }
                                    }
                                }
                            });
                        } else {
                            //Uri case
                            try {
                                Uri uri = Uri.parse(path);
                                // Uses the current activity's ContentResolver. Any failure is
                                // logged and leaves no entry for this path.
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(MSDKPlatform.getActivity().getContentResolver(), uri);
                                bitmapHashMap.put(path, bitmap);
                            } catch (Exception e) {
                                MSDKLog.e("", "[ " + callback.getInvokeSeqId() + " ] " + e.getMessage());
                            }
                        }
                    }
                }
            }


            // Delivers here only when no download is pending, including when paths is empty.
            // Otherwise the last download callback delivers.
            if (allPathsDone(isCanCallbackNow, length)) {
                callback.onNotify(bitmapHashMap);
            }
            }

        } catch (OutOfMemoryError ex) {
            callback.onResult(new MSDKRet(11, -1, "out of memory" + ex.getMessage()));
        }
    }

    /**
     * Copies each bundle entry into a JSON object and skips any entry that put rejects. A null
     * bundle gives "{}".
     */
    public static String bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();

        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                try {
                    json.put(key, bundle.get(key));
                } catch (JSONException e) {
                    MSDKLog.e("", e.getMessage());
                }
            }
        }
        return json.toString();
    }
}
