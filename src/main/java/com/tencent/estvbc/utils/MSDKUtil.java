/*
 * Gets an encoded parameter string by passing a base URL to a static encoding method found by
 * reflection, with a settable default as fallback. getMsdkUrl tries three classes in order and
 * stops at the first that succeeds. getMsdkParam then strips the base URL to leave only the
 * appended part.
 */
package com.tencent.estvbc.utils;

import java.lang.reflect.Method;

public class MSDKUtil {
    /**
     * Fallback parameter, shared by all callers and replaced through setMsdkParam.
     */
    private static String MSDK_PARAM = "testuser";//默认参数

    public static String getMsdkParam() {
        String url = "https://estv.example/?";
        String result = getMsdkUrl(url);
        // Removing the base URL leaves only what was appended. For example, an encoded result of
        // the base plus "a=1&b=2" gives "a=1&b=2", and the fallback path gives the default
        // parameter itself.
        result = result.replace(url, "");
        // Empty means nothing was appended, so the default is returned directly.
        if (StringUtils.isEmpty(result)) {

            L.d("bcsdk_getMsdkParams", "外部设置:"+result);
            return MSDK_PARAM;
        }
        return result;
    }

    public static String getMsdkUrl(String url) {
        String result = "";
        //v3
        try {
            Class<?> cls = Class.forName("com.tencent.msdk.api.WGPlatform");
            Method method = cls.getDeclaredMethod("WGGetEncodeUrl", String.class);
            result = (String) method.invoke(null, url);
            L.d("bcsdk_getMsdkParams", "V3版本");
        } catch (Exception e) {
            //v5
            try {
                Class<?> cls = Class.forName("com.tencent.gcloud.msdk.api.webview.MSDKWebView");
                Method method = cls.getDeclaredMethod("getEncodeUrl", String.class);
                result = (String) method.invoke(null, url);
                L.d("bcsdk_getMsdkParams", "V5版本");
            } catch (Exception exception) {
                //Pix
                try {
                    Class<?> cls = Class.forName("com.syrotro.gcloud.msdk.api.webview.MSDKWebView");
                    Method method = cls.getDeclaredMethod("getEncodeUrl", String.class);
                    result = (String) method.invoke(null, url);
                    L.d("bcsdk_getMsdkParams", "PIX版本");
                } catch (Exception exception1) {
                    L.e("bcsdk_getMsdkParams", "获取MSDK_PARAMS失败");
                }
            }
        }
        // Fallback for when every reflected call failed or returned empty. A URL ending in ? gets
        // the parameter directly, one already containing ? gets &, and any other URL gets ?. With
        // the default, "x?" becomes "x?testuser" and "x?a=1" becomes "x?a=1&testuser".
        if (StringUtils.isEmpty(result) && StringUtils.isNotEmpty(MSDK_PARAM)) {
            String lastParam = url.substring(url.length() - 1);

            if ("?".equals(lastParam)) {
                result = url + MSDK_PARAM;
            } else if (url.contains("?")) {
                result = url + "&" + MSDK_PARAM;
            } else {
                result = url + "?" + MSDK_PARAM;
            }
        }
        return result;
    }

    public static void setMsdkParam(String msdkParam) {
        MSDK_PARAM = msdkParam;
    }
}
