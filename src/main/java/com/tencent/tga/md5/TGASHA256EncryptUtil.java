/*
 * Builds a request token by concatenating header, URL parameters, body and key in that order and
 * hashing the result with SHA256Util; the logged input leaves out the key.
 */
package com.tencent.tga.md5;

import android.util.Log;

public class TGASHA256EncryptUtil {

    private static final String TAG = TGASHA256EncryptUtil.class.getSimpleName();

    /*
     * 获取接口SHA256加密后的token值
     * */
    public static String getToken(String header, String urlParam, String bodyParam, String httpKey) {
        String load = header + urlParam + bodyParam + httpKey;
        Log.d(TAG, "getToken ori: " + header + urlParam + bodyParam);
        String result = SHA256Util.getSHA256(load);
        Log.d(TAG, "getToken result: " + result);
        return result;
    }

}
