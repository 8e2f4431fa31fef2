/*
 * Static helpers that turn Android data into JSON text or lists. A string map, an Intent's extras,
 * a Bundle or a Uri query become a JSON object string. The files in a document tree whose names
 * contain "guest" become a list of Base64 strings. getIntentExtra hands its work to bundleToJson,
 * and getDatasFromUri reads each matching file through readParcelFile. Most helpers catch and log
 * their own errors, then fall back to "{}", an empty Bundle or list, false or null instead of
 * throwing.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Keep;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonTools {
    @Keep
    public static boolean isNull(Object object) {
        return object == null;
    }

    @Keep
    public static Object getNull() {
        return null;
    }

    /**
     * 静态函数
     * 将map转换为json返回
     */
    @Keep
    public static String convertMapToString(Map<String, String> map) {
        JSONObject jParams = new JSONObject(map);
	    return jParams.toString();
    }



    /**
     * 获取intent中的extra参数，返回json字符串
     */
    @Keep
    public static String getIntentExtra(Intent intent) {
	    // getExtras returns null when the intent has no extras, and bundleToJson turns that into
	    // "{}"; a null intent throws here.
	    Bundle bundle = intent.getExtras();
	    return bundleToJson(bundle);
    }

    /**
     * 获取一个空的ArrayList
     */
    @Keep
    public static ArrayList<String> getEmptyStringArray() {
        return new ArrayList<String>();
    }

    /**
     * 添加stirng到array中
     * @param string 要添加的字符串
     * @param array 对应的array
     */
    @Keep
    public static void addStringToArray(String string, ArrayList<String> array) {
        array.add(string);
    }

    /**
     * 判断应用是否已经安装
     * @param context context
     * @param packageName 应用包名
     * @return 是否已安装
     */
    @Keep
    public static boolean isAppInstalled(Context context, String packageName) {
        // A null context or package name counts as not installed.
        if (context == null || packageName == null) { return false; }
        PackageInfo packageInfo = null;
        try {
            // An unknown package throws NameNotFoundException, which is swallowed, so packageInfo
            // stays null and the result is false; flag 0 asks for no extra details.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo != null;
    }

    /**
     * bundle转换为json字符串
     */
    @Keep
    public static String bundleToJson(Bundle bundle) {
        // A null bundle yields "{}".
        JSONObject obj = new JSONObject();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                try {
                    // Each value goes in exactly as Bundle.get returns it. A value JSONObject
                    // rejects, such as a NaN double, is logged and left out, and the other keys
                    // are still added.
                    obj.put(key, bundle.get(key));
                } catch (JSONException e) {
                    MSDKLog.e("", "bundleToJson with error: " + e.getMessage());
                }
            }
        }
        return obj.toString();
    }

    /**
     * 读取uri目录下名称含guest的文件的二进制数据(Base64)
     */
    @Keep
    static public ArrayList<String> getDatasFromUri(Context context, String uri) {
        ArrayList<String> result = new ArrayList<>();
        // listFiles returns only direct children of the tree, and directories are skipped below,
        // so subfolders are never searched.
        DocumentFile targetDirctory = DocumentFile.fromTreeUri(context, Uri.parse(uri));
        DocumentFile guestFiles[] = targetDirctory.listFiles();
        for (DocumentFile f : guestFiles) {
            if (f.getName() == null) {
                continue;
            }
            if (!f.isFile()) {
                continue;
            }
            // contains is case-sensitive: "guest_1.dat" matches, "Guest_1.dat" does not.
            if (!f.getName().contains("guest")) {
                continue;
            }
            MSDKLog.d("", "found guest file:" + f.getUri().toString());
            byte[] data = readParcelFile(context, f.getUri());
            // A file that fails to read (null) or is empty adds nothing, so the list can be
            // shorter than the number of matches.
            if (data != null && data.length > 0) {
                // Base64.DEFAULT breaks lines every 76 characters, so decoders must accept newlines.
                result.add(Base64.encodeToString(data, Base64.DEFAULT));
            }

        }

        return result;
    }

    /**
     * Returns the full content of uri as bytes, or null when an argument is null or opening or
     * reading fails.
     */
    static public byte[] readParcelFile(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }

        ParcelFileDescriptor.AutoCloseInputStream autoCloseInputStream = null;
        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    context.getContentResolver().openFileDescriptor(uri, "r");
            autoCloseInputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
            // The stream is read to its end, whatever available() reports. Any exception returns
            // null instead.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int readBytes;
            while ((readBytes = autoCloseInputStream.read(buffer)) != -1) {
                out.write(buffer, 0, readBytes);
            }
            parcelFileDescriptor.close();
            return out.toByteArray();
        } catch (Exception e) {
            MSDKLog.e("", e.getMessage());
            return null;
        } finally {
            // Closing the AutoCloseInputStream also closes the descriptor it wraps, and this runs
            // on both the success path and the error path.
            if (autoCloseInputStream != null) {
                try {
                    autoCloseInputStream.close();
                } catch (IOException e) {
                    MSDKLog.e("", e.getMessage());
                }
            }
        }
    }

    /**
     * 将Uri中的query参数转换为Bundle
     */
    @Keep
    public static Bundle parseUriQuery2Bundle(Uri uri) {
        // A Bundle is always returned, never null; entries added before an exception stay in it.
        Bundle bundle = new Bundle();

        if (uri == null) {
            return bundle;
        }

        try {
            String query = uri.getQuery();
            if (TextUtils.isEmpty(query)) {
                MSDKLog.e("", "url has no params");
                return bundle;
            }

            // Each name appears once, and getQueryParameters gives all of its values in order.
            Set<String> queryParameterNames = uri.getQueryParameterNames();
            for (String key : queryParameterNames) {
                List<String> paramList = uri.getQueryParameters(key);
                if (paramList == null || paramList.isEmpty()) {
                    continue;
                }

                // For "?a=1&b=2&b=3", a is stored as the String "1" and b as the list ["2","3"],
                // so readers of a key may get either type.
                if (paramList.size() == 1) {
                    bundle.putString(key, paramList.get(0));
                } else {
                    ArrayList<String> paramArray = new ArrayList<>(paramList);
                    bundle.putStringArrayList(key, paramArray);
                }
            }
        } catch (Exception e) {
            MSDKLog.e("", e.getMessage());
        }

        return bundle;
    }

    /**
     * 将Uri中的query参数转换为json
     */
    @Keep
    public static String parseUriQuery2Json(Uri uri) {
	    // Mirrors parseUriQuery2Bundle as JSON text. "?a=1&b=2&b=3" gives {"a":"1","b":["2","3"]}.
	    // A null uri, an empty query or any exception gives "{}", and any members already built
	    // are dropped.
	    if (uri == null) { return "{}"; }
	    try {
		    String query = uri.getQuery();
		    if (TextUtils.isEmpty(query)) { return "{}"; }
		    JSONObject jsonObject = new JSONObject();
		    Set<String> paramNames = uri.getQueryParameterNames();
		    for(String paramName : paramNames) {
			    List<String> paramValues = uri.getQueryParameters(paramName);
			    if (paramValues.size() == 1) {
				    jsonObject.put(paramName, paramValues.get(0));
			    } else {
				    JSONArray jsonArray = new JSONArray();
				    for(String paramValue : paramValues) {
					    jsonArray.put(paramValue);
				    }
				    jsonObject.put(paramName, jsonArray);
			    }
		    }
		    return jsonObject.toString();
	    } catch (Exception e) {
		    MSDKLog.e("", "parseUriQuery2Json error: " + e.getMessage());
		    return "{}";
	    }
    }

}
