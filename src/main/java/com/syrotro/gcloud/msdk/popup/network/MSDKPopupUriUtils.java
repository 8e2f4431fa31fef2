/*
 * Builds the signed request descriptions that the popup network layer sends. Each public builder
 * starts from getDefaultUrlParams, which takes the game id, key and install id from the
 * login-state singleton and adds a fixed version. The builder then sets the base URL, an optional
 * action path and, for POST, a JSON body of login fields, and hands the params to generateUri.
 * generateUri appends the common query parameters and an MD5 signature, and the builder wraps the
 * resulting Uri in an MSDKRequest with its method and body.
 */
package com.syrotro.gcloud.msdk.popup.network;

import android.net.Uri;
import android.text.TextUtils;

import com.syrotro.gcloud.msdk.popup.base.MSDKPopupLoginState;
import com.syrotro.gcloud.msdk.popup.config.MSDKPopupConfig;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;
import com.syrotro.gcloud.msdk.popup.utils.Md5;

import org.json.JSONException;

public class MSDKPopupUriUtils {

    private static String REQUEST_KEY_GAME_ID = "game_id";
    private static String REQUEST_KEY_INSTALL_ID = "install_id";
    private static String REQUEST_KEY_OS = "os";
    private static String REQUEST_KEY_VERSION = "version";
    private static String REQUEST_KEY_SIG = "sig";
    private static String REQUEST_KEY_CHANNEL_ID = "channel_id";
    private static String REQUEST_KEY_GOPEN_ID = "gopenid";
    private static String REQUEST_KEY_TOKEN = "token";
    private static String REQUEST_KEY_SCENE = "scene";
    private static String REQUEST_KEY_EXTRA = "extra";
    private static String REQUEST_KEY_DATA = "data";
    private static String REQUEST_KEY_POP_ID = "pop_id";
    private static String REQUEST_KEY_JWT_TOKEN = "jwt_token";


    /**
     * The query string has a fixed order: game_id, install_id, os, version. os is formatted with
     * %d, so it must be an integer field. The same params text is both signed and appended, so the
     * server can rebuild the signed string from the URL.
     */
    private static Uri generateUri(MSDKPopupUrlParams urlParams) {
        String params = String.format("%s=%s&%s=%s&%s=%d&%s=%s",
                REQUEST_KEY_GAME_ID, urlParams.gameID,
                REQUEST_KEY_INSTALL_ID, urlParams.installID,
                REQUEST_KEY_OS, urlParams.os,
                REQUEST_KEY_VERSION, urlParams.version
        );
        String jsonStringBody = urlParams.postInfo.toString();

        String url;

        // The signed path is actionPath when one is set. Otherwise it is only the path part of
        // urlStr, so any query already in urlStr is sent but not signed.
        if (!TextUtils.isEmpty(urlParams.actionPath)) {
            url = urlParams.actionPath;
        } else {
            Uri mUri = Uri.parse(urlParams.urlStr);
            url = mUri.getPath();
        }
        // signature: md5 of path, query params, non-empty post body and game key
        String sig = Md5.md5(String.format("%s?%s%s%s", url, params, TextUtils.equals("{}", jsonStringBody) ? "" : jsonStringBody, urlParams.gameKey));

        // Example: a urlStr ending in "/check?a=1" with no actionPath signs "/check?game_id=..."
        // and yields ".../check?a=1&game_id=...&sig=...". Without a "?" in urlStr, the params
        // start with "?" instead. An actionPath is appended straight after urlStr with no
        // separator added.
        String newUrl;
        if (TextUtils.isEmpty(urlParams.actionPath)) {
            if (urlParams.urlStr.contains("?"))
                newUrl = String.format("%s&%s&%s=%s", urlParams.urlStr, params, REQUEST_KEY_SIG, sig);
            else
                newUrl = String.format("%s?%s&%s=%s", urlParams.urlStr, params, REQUEST_KEY_SIG, sig);

        } else {
            newUrl = String.format("%s%s?%s&%s=%s", urlParams.urlStr, urlParams.actionPath, params, REQUEST_KEY_SIG, sig);
        }
        return Uri.parse(newUrl);
    }


    private static MSDKPopupUrlParams getDefaultUrlParams() {
        MSDKPopupUrlParams urlParams = new MSDKPopupUrlParams();
        MSDKPopupLoginState msdkPopupLoginState = MSDKPopupLoginState.getInstance();
        urlParams.gameID = msdkPopupLoginState.gameID;
        urlParams.gameKey = msdkPopupLoginState.sdkKey;
        urlParams.installID = msdkPopupLoginState.getInstallId();
        // This constant version is sent in every request and is covered by the signature.
        urlParams.version = "1.0.0.367";
        return urlParams;
    }

    /**
     * Builds a GET to HOST plus "/popup/get_info" with an empty body. If HOST is still empty, the
     * URL is the bare action path.
     */
    public static MSDKRequest getInfo() {
        MSDKPopupUrlParams urlParams = getDefaultUrlParams();
        urlParams.urlStr = MSDKPopupUriConstants.HOST;
        urlParams.actionPath = MSDKPopupUriConstants.MODULE + MSDKPopupUriConstants.GET_INFO;

        Uri uri = generateUri(urlParams);
        return new MSDKRequest(RequestType.GET, uri, "");
    }

    public static MSDKRequest queryCondition(MSDKPopupConfig config) {
        MSDKPopupUrlParams urlParams = getDefaultUrlParams();
        MSDKPopupLoginState msdkPopupLoginState = MSDKPopupLoginState.getInstance();
        // checkUrl is used as the full endpoint, and with no actionPath its path part is what gets
        // signed.
        urlParams.urlStr = config.checkUrl;
        String postData = "";
        try {
            urlParams.postInfo.put(REQUEST_KEY_CHANNEL_ID, msdkPopupLoginState.channelID);
            urlParams.postInfo.put(REQUEST_KEY_GOPEN_ID, msdkPopupLoginState.gOpenID);
            urlParams.postInfo.put(REQUEST_KEY_TOKEN, msdkPopupLoginState.token);
            urlParams.postInfo.put(REQUEST_KEY_POP_ID, config.popID);
            urlParams.postInfo.put(REQUEST_KEY_SCENE, config.scene);
            urlParams.postInfo.put(REQUEST_KEY_JWT_TOKEN, msdkPopupLoginState.jwtToken);
            postData = urlParams.postInfo.toString();
        } catch (JSONException e) {
            MSDKPopupLog.e(e.toString());
        }
        Uri uri = generateUri(urlParams);
        return new MSDKRequest(RequestType.POST, uri, postData);
    }

    public static MSDKRequest reportData(MSDKPopupConfig config, String jsJsonData) {
        MSDKPopupUrlParams urlParams = getDefaultUrlParams();
        MSDKPopupLoginState msdkPopupLoginState = MSDKPopupLoginState.getInstance();
        urlParams.urlStr = config.reportUrl;
        String postData = "";
        try {
            urlParams.postInfo.put(REQUEST_KEY_CHANNEL_ID, msdkPopupLoginState.channelID);
            urlParams.postInfo.put(REQUEST_KEY_GOPEN_ID, msdkPopupLoginState.gOpenID);
            urlParams.postInfo.put(REQUEST_KEY_TOKEN, msdkPopupLoginState.token);
            urlParams.postInfo.put(REQUEST_KEY_POP_ID, config.popID);
            urlParams.postInfo.put(REQUEST_KEY_SCENE, config.scene);
            urlParams.postInfo.put(REQUEST_KEY_JWT_TOKEN, msdkPopupLoginState.jwtToken);
            // jsJsonData is stored as a string value, so the body carries it as escaped JSON text
            // under "data", not as a nested object.
            urlParams.postInfo.put(REQUEST_KEY_DATA, jsJsonData);
            postData = urlParams.postInfo.toString();
        } catch (JSONException e) {
            MSDKPopupLog.e(e.toString());
        }
        Uri uri = generateUri(urlParams);
        return new MSDKRequest(RequestType.POST, uri, postData);
    }


    /**
     * Carries a built request from the builders to MSDKPopupHttpUtils.request; postData is "" for
     * GET.
     */
    public static class MSDKRequest {
        public RequestType requestType;
        public Uri uri;
        public String postData;

        public MSDKRequest(RequestType requestType, Uri uri, String postData) {
            this.requestType = requestType;
            this.uri = uri;
            this.postData = postData;
        }
    }

    public static enum RequestType {
        GET,
        POST
    }
}
