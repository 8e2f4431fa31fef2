/*
 * Dispatches JSON commands posted by the page in an embedded ToolBarWebView to native actions, and
 * sends replies back into the page as javascript: URLs. processJsMessage picks a method name from
 * the message, then acts on the held view, forwards to the EmbedWebViewManager singleton, or
 * starts WebViewIPCActivity with the message for sharing and sending. Replies go through sendToJs,
 * which wraps the text in a single-quoted call to a named page function. onResume and onStop use
 * it to tell the page about foreground and background changes. The processor keeps no state beyond
 * the view given at construction.
 */
package com.syrotro.gcloud.msdk.pelronix.embedwebview;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.syrotro.gcloud.msdk.api.webview.MSDKWebViewRet;
import com.syrotro.gcloud.msdk.pelronix.base.WebViewUtils;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.IT;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.view.ToolBarWebView;
import com.syrotro.gcloud.msdk.pelronix.webview.ShareManager;
import com.syrotro.gcloud.msdk.pelronix.webview.WebViewIPCActivity;
import com.syrotro.gcloud.msdk.tools.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class EmbedJsProcessor {

    /**
     * Upper bound on message length in characters, 3 * 1024 * 1024 = 3,145,728; longer messages
     * are rejected before any key is read.
     */
    private static final int MAX_JS_MSG_SIZE = 3 * 1024 * 1024; 

    private static final String TAG_JS_METHOD = "ITOPMethod";
    private static final String TAG_JS_METHOD_MSDK = "MsdkMethod";
    /**
     * Default page function that sendToJs(String) calls with each reply.
     */
    private static final String JS_FUNCNAME = "msdkCall";
    private static final String JS_PARAMKEY = "ParamKey";
    /**
     * The Callback value names the page function that the close and getNetworkType commands reply
     * to.
     */
    private static final String JS_CALLBACK = "Callback";

    // JS webview method names
    private static final String JS_METHOD_WEBVIEW_CLOSE = "closeWebView"; 
    private static final String JS_METHOD_WEBVIEW_NATIVE = "jsCallNative"; 
    private static final String JS_METHOD_WEBVIEW_SHARE = "shareWebView"; 
    private static final String JS_METHOD_WEBVIEW_SEND = "sendMsgWebView"; 
    private static final String JS_METHOD_WEBVIEW_SCREEN_ORIENTATION = "setScreenOrientation"; 

    private static final String JS_METHOD_WEBVIEW_MSDK_BROWSER = "OpenUrlInMSDKBrowser"; 
    private static final String JS_METHOD_WEBVIEW_MSDK_NAME_AUTH = "OnWebRealNameAuthNotify"; 

 
    private static final String JS_METHOD_WEBVIEW_GOBACK = "goBack";  
    private static final String JS_METHOD_WEBVIEW_GOFORWARD = "goForward"; 
  
    private static final String JS_METHOD_WEBVIEW_GETNETWORKTYPE = "getNetworkType";
   
    private static final String JS_METHOD_WEBVIEW_SCREEN = "setFullScreen";  
    private static final String JS_METHOD_WEBVIEW_SETPOSITION = "setPosition"; 
   
    private static final String JS_METHOD_WEBVIEW_SETBGCOLOR = "setBgColor";  

    /**
     * Message-type codes put in the ipc_webview_msg_type extra for WebViewIPCActivity; the
     * dispatch here passes SHARE and SEND.
     */
    protected static final int MSG_JS_OPT_WEBVIEW_CLOSE = 100; 
    protected static final int MSG_JS_OPT_WEBVIEW_NATIVE = 101; 
    protected static final int MSG_JS_OPT_WEBVIEW_SHARE = 102; 
    protected static final int MSG_JS_OPT_WEBVIEW_SEND = 103; 
    protected static final int MSG_JS_OPT_WEBVIEW_FULLSCREEN = 104; 
    protected static final int MSG_JS_OPT_WEBVIEW_BROWSER = 105; 
    protected static final int MSG_JS_OPT_WEBVIEW_REAL_NAME_NOTIFY = 106; 
    protected static final int MSG_JS_OPT_WEBVIEW_SCREEN_ORIENTATION = 107; 


    protected static final int MSG_JS_OPT_WEBVIEW_GOBACK = 108; 
    protected static final int MSG_JS_OPT_WEBVIEW_GOFORWARD = 109; 
  
    protected static final int MSG_JS_OPT_WEBVIEW_GETNETWORKTYPE = 110; 
   
    protected static final int MSG_JS_OPT_EMBED_WEBVIEW_PROGRESS = 111;  

    private ToolBarWebView mToolBarWebView = null;

    /**
     * processJsMessage needs a non-null view for goBack, goForward, setFullScreen and setBgColor;
     * sendToJs just returns when the view is null.
     */
    EmbedJsProcessor(ToolBarWebView toolBarWebView) {
        mToolBarWebView = toolBarWebView;
    }


    /**
     * Returns false only for an empty or too-long message or one naming no method; any named
     * method, known or not, returns true, and JSON errors in the share paths are printed rather
     * than returned.
     */
    public boolean processJsMessage(String jsonMessage) {
        if (IT.isEmpty(jsonMessage)) {
            MSDKLog.d("", "jsonMessage is empty");
            return false;
        }
        if (jsonMessage.length() > MAX_JS_MSG_SIZE) {
            MSDKLog.d("", "js content size should < 3M");
            return false;
        }

        MSDKLog.d("", "jsonMessage = " + jsonMessage);
        // The ITOPMethod key wins; the MsdkMethod key is read only when the first lookup gives an
        // empty string.
        String methodName = IT.getJsonString(jsonMessage, TAG_JS_METHOD, "");
        if (IT.isEmpty(methodName)) 
        {
            methodName = IT.getJsonString(jsonMessage, TAG_JS_METHOD_MSDK, "");
        }

        if (IT.isEmpty(methodName)) 
        {
            return false;
        }

        String paramkey = IT.getJsonString(jsonMessage, JS_PARAMKEY, "");
        String callback = IT.getJsonString(jsonMessage, JS_CALLBACK, "");

        // Names match case-insensitively, so CLOSEWEBVIEW and closewebview both close the view.
        if (JS_METHOD_WEBVIEW_CLOSE.equalsIgnoreCase(methodName)) 
        {
            closeWebview(paramkey, callback);
        } else if (JS_METHOD_WEBVIEW_SHARE.equalsIgnoreCase(methodName)) 
        {
            try {
                // The message is parsed again so from_key 1 can be added before the whole JSON,
                // method name included, goes to the IPC activity.
                JSONObject json = new JSONObject(jsonMessage);
                json.put("from_key", 1);
                processWebViewShare(MSG_JS_OPT_WEBVIEW_SHARE, json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (JS_METHOD_WEBVIEW_SEND.equalsIgnoreCase(methodName)) {
            try {
                JSONObject json = new JSONObject(jsonMessage);
                json.put("from_key", 1);
                processWebViewShare(MSG_JS_OPT_WEBVIEW_SEND, json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (JS_METHOD_WEBVIEW_NATIVE.equalsIgnoreCase(methodName))
        {
            // The raw message string is forwarded unchanged, not just its parameters.
            EmbedWebViewManager.getInstance().sendJsToGame(jsonMessage);
        } else if (JS_METHOD_WEBVIEW_GOBACK.equalsIgnoreCase(methodName)) 
        {
            mToolBarWebView.goBack();
        } else if (JS_METHOD_WEBVIEW_GOFORWARD.equalsIgnoreCase(methodName)) 
        {
            mToolBarWebView.goForward();
        } else if (JS_METHOD_WEBVIEW_GETNETWORKTYPE.equalsIgnoreCase(methodName)) 
        {
            GetNetworkType(paramkey, callback);
        } else if (JS_METHOD_WEBVIEW_SCREEN.equalsIgnoreCase(methodName)) {
            // The flag is negated: isFullScreen true gives setToolBarEnable(false), and a missing
            // key gives true, keeping the toolbar.
            mToolBarWebView.setToolBarEnable(!IT.getJsonBoolean(jsonMessage, "isFullScreen", false));
        } else if (JS_METHOD_WEBVIEW_SETPOSITION.equalsIgnoreCase(methodName)) {

            // The whole message is passed as the position data, with an empty first argument.
            EmbedWebViewManager.getInstance().setPosition("", jsonMessage);
        } else if (JS_METHOD_WEBVIEW_SETBGCOLOR.equalsIgnoreCase(methodName)) {
            // A missing key falls back to 0xffffffff, the int -1, which as an ARGB colour is
            // opaque white.
            mToolBarWebView.setWebViewBackgroundColor((IT.getJsonInt(jsonMessage, EmbedWebViewManager.KEY_WEBVIEW_BACKGROUND_COLOR, 0xffffffff)));
        } else
            MSDKLog.e("", "can not find cmd");

        return true;
    }


    /**
     * Replies through the default msdkCall page function.
     */
    public void sendToJs(String msg) {
        sendToJs(JS_FUNCNAME, msg);
    }

   
    public void sendToJs(String funcName, String msg) 
    {
        if (mToolBarWebView == null) 
        {
            return;
        }

        if (TextUtils.isEmpty(funcName)) 
        {
            MSDKLog.d("", "sendToJs funcName is empty");
            return;
        }

        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; a'b\c becomes a\'b\\c. String.valueOf turns a null msg into the text
        // null.
        String escaped = String.valueOf(msg).replace("\\", "\\\\").replace("'", "\\'");
        // Loading a javascript: URL runs the call in the page; funcName f and msg x give
        // javascript:f('x').
        String toJS = String.format("javascript:%s('%s')", funcName, escaped);
        MSDKLog.d("", toJS);
        mToolBarWebView.loadUrl(toJS);
    }
    /**
     * Starts WebViewIPCActivity from the current platform activity with the message type and JSON;
     * the observer id 0 and empty sequence id are fixed values.
     */
    private void processWebViewShare(final int what, String parasJsonMsg) {
        MSDKLog.d("", "what = " + what + ", parasJsonMsg = " + parasJsonMsg);

        Intent intent = new Intent(MSDKPlatform.getActivity(), WebViewIPCActivity.class);
        intent.putExtra("ipc_webview_msg_type", what);
        intent.putExtra("ipc_webview_msg", parasJsonMsg);
        intent.putExtra("webview_key_observer_id", 0);
        intent.putExtra("webview_key_seq_id", "");
        MSDKPlatform.getActivity().startActivity(intent);
    }

    /**
     * With bSystemCall, a toast for retCode is shown on the UI thread; otherwise methodNameID is
     * set to 414 and the result's text goes to the embed webview callback with code 401.
     */
    private void onJniNotify(boolean bSystemCall, final MSDKWebViewRet webViewRet) {
        if (bSystemCall) {
            final Activity activity = MSDKPlatform.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShareManager.showToast(activity.getApplicationContext(), webViewRet.retCode);
                    }
                });

            } else {
                MSDKLog.e("", "MSDKPlatform.getActivity() return null");
            }

        } else {
            MSDKLog.d("", "WebViewIPCActivity onJniResult:" + webViewRet.toString());
            webViewRet.methodNameID = 414;
            WebViewUtils.callback.embedwebviewCallback(401, webViewRet.toString(), "");
        }
    }


    /**
     * Calls the page's OnEnterForeground function with an empty string.
     */
    public void onResume() {
        sendToJs("OnEnterForeground", "");
    }


    /**
     * Calls the page's OnEnterBackground function with an empty string.
     */
    public void onStop() {
        sendToJs("OnEnterBackground", "");
    }


    /**
     * The page's callback is loaded before the manager closes the view, so the page is answered
     * while the view is still open.
     */
    private void closeWebview(String str, String callback) {
        MSDKLog.d("", "Close embed WebView from js");
        sendToJs(callback, "");
        EmbedWebViewManager.getInstance().close();
    }


    private void GetNetworkType(String str, String callback) {
        // The type is sent to the callback as a decimal string, so 3 becomes "3".
        int type = EmbedWebViewNetwork.getNetworkType(MSDKPlatform.getActivity());
        sendToJs(callback, type + "");
    }


    /**
     * Writes base64 image data to a new file in an msdk_webview folder and returns its absolute
     * path, or an empty string for empty input, a failed folder cleanup or any write error.
     */
    private String getJsImgDataPath(String imgData) {
        if (!TextUtils.isEmpty(imgData)) {
            MSDKLog.d("", "imgData length is " + imgData.length());
        } else {
            MSDKLog.e("", "data is empty");
            return "";
        }

        String path = "";
        FileUtils fileUtils = new FileUtils();
        File file = new File(fileUtils.filePathForMSDK(false), "msdk_webview");
        MSDKLog.e("", "file:" + file.getAbsolutePath());

        // When the folder already exists, fileUtils.deleteDir must report success or the method
        // returns an empty string.
        if (file.exists() && file.isDirectory() 
                && !fileUtils.deleteDir(file)) {
            MSDKLog.e("", "create sdcard file error");
            return "";
        }
        file.mkdirs();

        String prefixName = "";
        // The extension comes from MIME text anywhere in the data: image/png gives .png and
        // anything else .jpg, in a name like thumb<millis>.png.
        if (-1 != imgData.indexOf("image/png")) {
            prefixName = "thumb" + System.currentTimeMillis() + ".png";
        } else if (-1 != imgData.indexOf("image/jpeg")) {
            prefixName = "thumb" + System.currentTimeMillis() + ".jpg";
        } else {
            prefixName = "thumb" + System.currentTimeMillis() + ".jpg";
        }

        file = new File(file, prefixName);
        MSDKLog.d("", "file name:" + file.getAbsolutePath());

        if (file.exists()) {
            file.delete();
        }

        FileOutputStream fos = null;
        try {
            file.createNewFile();
            fos = new FileOutputStream(file);
            // Skip a data URI header such as "data:image/png;base64," if present
            int tmpIndex = imgData.indexOf("base64,");
            // Without the base64, marker the whole string is decoded.
            if (tmpIndex != -1) {
                String tmpData = imgData.substring(tmpIndex + "base64,".length());
                // Malformed base64 throws IllegalArgumentException, caught below, leaving path
                // empty even though the file was created.
                fos.write(Base64.decode(tmpData, Base64.DEFAULT));
            } else {
                fos.write(Base64.decode(imgData, Base64.DEFAULT));
            }
            // path is set only after the decoded bytes are written.
            path = file.getAbsolutePath();
        } catch (Exception e) {
            MSDKLog.e("", e.getMessage());
        } finally {
            // The stream is closed on both success and failure; a close error is only logged.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    MSDKLog.e("", e.getMessage());
                }
            }
        }
        return path;
    }
    
}
