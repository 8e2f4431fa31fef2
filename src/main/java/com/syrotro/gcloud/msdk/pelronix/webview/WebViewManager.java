/*
 * Opens web pages for the game, either in the device's external browser or in the in-app
 * WebViewActivity, and forwards JavaScript-call payloads and share results to that page. openUrl
 * packs the request, the WebViewConfiguration and a JSON string built by getWebViewConfig into
 * Intent extras, using the key constants declared below. After a successful launch it sets the
 * shared WebViewUtils.isRunning flag. callJS reads that flag and only forwards payloads while it
 * is set. onShareCallback turns a share result into a toast, and parseColor is a static helper for
 * colour strings.
 */
package com.syrotro.gcloud.msdk.pelronix.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.api.webview.MSDKWebViewReqInfo;
import com.syrotro.gcloud.msdk.pelronix.base.WebViewUtils;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.IT;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewManager {

    /**
     * Lazily created single instance; getInstance builds it on the first call and returns the same
     * object afterwards.
     */
    private static WebViewManager sInstance = null;

    public static WebViewManager getInstance() {
        if (sInstance == null) {
            sInstance = new WebViewManager();
        }
        return sInstance;
    }

    /**
     * Read from extraJson under this same key and forwarded as an extra of the same name; a
     * missing key becomes an empty string.
     */
    public final static String MSDK_WEBVIEW_MODE_FLAG = "MSDK_WEBVIEW_MODE";
    public static final String MSDK_KEY_PROVIDER = "Provider";
    public static final String MSDK_KEY_CARRIER = "carrier";
    public static final String MSDK_KEY_PORT = "port";
    public static final String MSDK_KEY_OPEN_URL = "open_url";
    public static final String MSDK_GAME_ID = "MSDK_GAME_ID";
    /**
     * Read from extraJson with a default of false and forwarded as a boolean extra of the same
     * name.
     */
    public static final String MSDK_WEBVIEW_CLOSE_LOADING_VIEW = "closeLoadingView";
    /**
     * Only the presence of this key in extraJson is checked, never its value; it enables the
     * action_modal lookup in getWebViewConfig.
     */
    public static final String MSDK_WEBVIEW_REAL_NAME = "WEBVIEW_REAL_NAME";
    /**
     * Used three ways: as a substring test on the url, as the query parameter name, and as the key
     * written into the config JSON.
     */
    public final static String MSDK_WEBVIEW_ACTION_MODAL = "action_modal";

    /**
     * Key names inside the JSON string built by getWebViewConfig. Back-disable and the portrait
     * and landscape bar keys can also be overridden from extraJson.
     */
    public static final String CONFIG_KEY_X5_CLOSE = "WEBVIEW_X5_CLOSE_ANDROID";
    public static final String CONFIG_KEY_X5_UPLOAD = "WEBVIEW_X5_UPLOAD_ANDROID";
    public static final String CONFIG_KEY_PORTRAIT_BAR = "WEBVIEW_PORTRAIT_BAR_HIDEABLE";
    public static final String CONFIG_KEY_LANDSCAPE_BAR = "WEBVIEW_LANDSCAPE_BAR_HIDEABLE";
    public static final String CONFIG_KEY_IS_FULLSCREEN = "WEBVIEW_IS_FULLSCREEN";
    public static final String CONFIG_KEY_SHARE_CHANNEL = "WEBVIEW_SHARE_CHANNEL";
    /**
     * Taken only from extraJson (default false) and sent as its own extra, not inside the config
     * JSON.
     */
    public static final String CONFIG_KEY_IMMERSIVE_MODE = "WEBVIEW_IMMERSIVE_MODE";
    public static final String CONFIG_KEY_BACK_DISABLE = "CONFIG_KEY_BACK_DISABLE";
    /**
     * Defaults to the global config value, and extraJson can override it; see openUrl.
     */
    public static final String CONFIG_KEY_LONG_CLICK_SAVE_PHOTO = "WEBVIEW_LONG_CLICK_SAVE_PHOTO";
    public static final String CONFIG_KEY_IS_DEBUG = "CONFIG_KEY_IS_DEBUG";

    public static final String TOOL_BAR_BACKGROUND_COLOR = "WEBVIEW_TOOL_BAR_BACKGROUND_COLOR";
    public static final String LOADING_BACKGROUND_COLOR = "WEBVIEW_LOADING_BACKGROUND_COLOR";
    public static final String TITLE_BAR_ALPHA = "WEBVIEW_TITLE_BAR_ALPHA";
    public static final String TOOL_BAR_ALPHA = "WEBVIEW_TOOL_BAR_ALPHA";

    public static final String WX_APP_ID = "WECHAT_APP_ID";
    public static final String QQ_APP_ID = "QQ_APP_ID";

    public static final String IPC_WEBVIEW_MSG = "ipc_webview_msg";
    public static final String IPC_WEBVIEW_MSG_TYPE = "ipc_webview_msg_type";
    public static final String TITLE_BAR_BACKGROUND_COLOR = "WEBVIEW_TITLE_BAR_BACKGROUND_COLOR";

    /**
     * Intent extra names that openUrl fills for WebViewActivity.
     */
    public static final String EXTRA_USER_AGENT = "user_agent";
    public static final String EXTRA_KEY_SEQ_ID = "webview_key_seq_id";
    /**
     * Set only by callJS, on an intent that carries no other extras.
     */
    public static final String EXTRA_KEY_CALLJS_CONFIG = "webview_calljs";
    public static final String EXTRA_KEY_URL = "webview_url";
    public static final String EXTRA_KEY_SCREEN = "webview_screen";
    public static final String EXTRA_KEY_LOADING_COLOR = "webview_key_loading_color";
    public static final String EXTRA_KEY_TITLE_BAR_COLOR = "webview_key_title_bar_color";
    public static final String EXTRA_KEY_TITLE_BAR_ALPHA = "webview_key_title_bar_alpha";

    public static final String EXTRA_KEY_TOOL_BAR_COLOR = "webview_key_tool_bar_color";
    public static final String EXTRA_KEY_TOOL_BAR_ALPHA = "webview_key_tool_bar_alpha";

    public static final String EXTRA_KEY_WEBVIEW_CONFIG = "webview_config";
    public static final String EXTRA_KEY_FROM_KEY = "from_key";

    /**
     * Filled from the extraJson field named MSDK_KEY_OBSERVER_ID, which is a different string from
     * this extra name.
     */
    public static final String EXTRA_KEY_OBSERVER_ID = "webview_key_observer_id";

    public static final int EXTRA_KEY_FROM_JS = 1;
    public static final int EXTRA_KEY_FROM_NATIVE = 2;

    public static final int SCREEN_DIRECTION_SENSOR = 1;
    /**
     * 永远竖屏
     */
    public static final int SCREEN_DIRECTION_PORTRAIT = 2;
    /**
     * 永远横屏
     */
    public static final int SCREEN_DIRECTION_LANDSCAPE = 3;

    /**
     * JS 的回调通用字段 isToastShow
     */
    public static final String KEY_JS_TOAST = "isToastShow";
    /**
     * JS 的回调通用字段 channel
     */
    public static final String KEY_JS_CHANNEL = "channel";
    /**
     * JS 的回调通用字段 imgData
     */
    public static final String KEY_JS_IMGDATA = "imgData";

    /**
     * JS 的回调通用字段 isFullScreen
     */
    public static final String KEY_JS_FULLSCREEN = "isFullScreen";

    protected static final String KEY_JAVA_TO_JS_MSG = "java_to_js_msg";
    protected static final String KEY_JS_DATA = "jsonData";
    protected static final String KEY_JS_SCREEN_ORIENTATION = "screenOrientation";

    /**
     * Hex colour strings in the form Color.parseColor accepts; "#333333" parses to opaque
     * 0xFF333333.
     */
    public static final String TOOL_BAR_BACKGROUND_COLOR_DEFAULT = "#333333";
    public static final String TITLE_BAR_BACKGROUND_COLOR_DEFAULT = "#333333";

    protected static final int MSG_A2S_WEBVIEW_CLOSED = 21;
    protected static final int MSG_A2S_RECEIVE_MESSENGER = 22;
    protected static final int MSG_A2S_JS_RETURN = 23;

    protected static final int MSG_S2A_JAVA_CALL_JS = 30;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private WebViewManager() {
        MSDKLog.d("", "init");
    }

    /**
     * Needs MSDKPlatform.getActivity() to be non-null; otherwise it only logs an error and opens
     * nothing. wbInfo.isBrowser chooses between an external browser and WebViewActivity.
     */
    public void openUrl(String seqID, MSDKWebViewReqInfo wbInfo, WebViewConfiguration configuration) {
        MSDKLog.d(seqID, "openUrl with url: " + wbInfo.url + " screenType: " + wbInfo.screenType + " isBrowser: " + wbInfo.isBrowser + " isFullScreen: " + wbInfo.isFullScreen + " isUseURLEncode: " + wbInfo.isUseURLEncode + " extraJson: " + wbInfo.extraJson + " " + configuration);

        if (wbInfo.isBrowser) {
            if (MSDKPlatform.getActivity() == null)
                MSDKLog.e(seqID, "Must execute USDKPlatform.initialize() first !!!");
            else
                ShareManager.shareToBrowser(MSDKPlatform.getActivity().getApplicationContext(), wbInfo.url);
        } else {
            if ((MSDKPlatform.getActivity() == null))
                MSDKLog.e(seqID, "Must execute USDKPlatform.initialize() first !!!");
            else {
                // Colour and alpha values are copied from configuration as they are; parsing them
                // is left to the receiving activity.
                Intent intent = new Intent(MSDKPlatform.getActivity(), WebViewActivity.class);
                intent.putExtra(WebViewManager.EXTRA_KEY_URL, wbInfo.url);
                intent.putExtra(WebViewManager.EXTRA_KEY_SCREEN, wbInfo.screenType);
                intent.putExtra(WebViewManager.EXTRA_KEY_SEQ_ID, seqID);
                intent.putExtra(WebViewManager.EXTRA_KEY_LOADING_COLOR, configuration.loadingColor);
                intent.putExtra(WebViewManager.EXTRA_KEY_TITLE_BAR_COLOR, configuration.toolbarBackgroundColor);
                intent.putExtra(WebViewManager.EXTRA_KEY_TITLE_BAR_ALPHA, configuration.titleBarAlpha);
                intent.putExtra(WebViewManager.EXTRA_KEY_TOOL_BAR_COLOR, configuration.toolbarColor);
                intent.putExtra(WebViewManager.EXTRA_KEY_TOOL_BAR_ALPHA, configuration.toolbarAlpha);
                //user agent
                String userAgent = " MSDK/5.44.100.7629" +
                        " mQQAppId/" + configuration.qqAppID +
                        " mWXAppId/" + configuration.wechatAppID +
                        " mGameId/" + configuration.msdkGameID;
                if (MSDKPlatform.getActivity() != null) {
                    userAgent += " MSDKdeviceId/" + configuration.msdkDeviceID;
                }
                intent.putExtra(WebViewManager.EXTRA_USER_AGENT, userAgent);
                //observerId
                int observerId = IT.getJsonInt(wbInfo.extraJson, "MSDK_KEY_OBSERVER_ID", -1);
                intent.putExtra(WebViewManager.EXTRA_KEY_OBSERVER_ID, observerId);
                //WEB_VIEW_MODE
                String mode = IT.getJsonString(wbInfo.extraJson, WebViewManager.MSDK_WEBVIEW_MODE_FLAG, "");
                intent.putExtra(WebViewManager.MSDK_WEBVIEW_MODE_FLAG, mode);
                //关闭转圈
                boolean closeLoading = IT.getJsonBoolean(wbInfo.extraJson, WebViewManager.MSDK_WEBVIEW_CLOSE_LOADING_VIEW, false);
                intent.putExtra(WebViewManager.MSDK_WEBVIEW_CLOSE_LOADING_VIEW, closeLoading);
                //沉浸模式
                boolean immersiveModeEnable = IT.getJsonBoolean(wbInfo.extraJson, WebViewManager.CONFIG_KEY_IMMERSIVE_MODE, false);
                intent.putExtra(WebViewManager.CONFIG_KEY_IMMERSIVE_MODE, immersiveModeEnable);
                //WebView长按图片保存
                boolean longClickSavePhotoEnable = IT.getConfig(WebViewManager.CONFIG_KEY_LONG_CLICK_SAVE_PHOTO, true);
                try {
                    if (IT.isNonEmpty(wbInfo.extraJson)) {
                        JSONObject jsonObject = new JSONObject(wbInfo.extraJson);
                        // This has() check matters: without it, a missing key would take
                        // getJsonBoolean's default of true and override a global config of false.
                        if (jsonObject.has(WebViewManager.CONFIG_KEY_LONG_CLICK_SAVE_PHOTO)) {
                            longClickSavePhotoEnable = IT.getJsonBoolean(wbInfo.extraJson, WebViewManager.CONFIG_KEY_LONG_CLICK_SAVE_PHOTO, true);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed extraJson only logs here, and the config-derived value is kept.
                    MSDKLog.d("", e.getMessage());
                }
                intent.putExtra(WebViewManager.CONFIG_KEY_LONG_CLICK_SAVE_PHOTO, longClickSavePhotoEnable);
                //config
                intent.putExtra(WebViewManager.EXTRA_KEY_WEBVIEW_CONFIG, getWebViewConfig(wbInfo, configuration));
                try {
                    MSDKPlatform.getActivity().startActivity(intent);
                    // Set only after startActivity returns normally. If the activity is not
                    // registered, the flag stays false, so later callJS calls are dropped.
                    WebViewUtils.isRunning = true;
                } catch (ActivityNotFoundException ex) {
                    MSDKLog.d(seqID, "can't start WebViewActivity，Make sure you have register \"WebViewActivity\"");
                }

            }
        }
    }

    /**
     * Empty payloads are rejected first. Payloads are then delivered only while isRunning is true,
     * by starting WebViewActivity again with the payload as an extra.
     */
    public void callJS(String seqID, String jsonJsPara) {
        if (!IT.isNonEmpty(jsonJsPara)) {
            MSDKLog.e(seqID, "jsonJsPara is null, return");
            return;
        }
        if (WebViewUtils.isRunning) {
            MSDKLog.d(seqID, "webview instance is running = " + jsonJsPara);
            Intent intent = new Intent(MSDKPlatform.getActivity(), WebViewActivity.class);
            intent.putExtra(WebViewManager.EXTRA_KEY_CALLJS_CONFIG, jsonJsPara);
            try {
                MSDKPlatform.getActivity().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                MSDKLog.d(seqID, "can't start WebViewActivity，Make sure you have register \"WebViewActivity\"");
            } catch(Exception ex){
                MSDKLog.e(seqID, "send message by start activity error : " + ex.getMessage());
            }
        } else {
            MSDKLog.e(seqID, "webview instance is not running , ignore message : " + jsonJsPara);
        }
    }


    /**
     * 分享回调
     */
    public void onShareCallback(String jsonPara) {
        // Parsed before any UI work, so a parse failure returns early with nothing queued.
        MSDKRet webViewResult = null;
        MSDKLog.d("", "onResult webViewResult = " + jsonPara);
        // A payload that does not parse as MSDKRet shows no toast, as in EmbedWebViewManager.
        try {
            webViewResult = new MSDKRet(jsonPara);
        } catch (JSONException e) {
            MSDKLog.e("", "onShareCallback json error : " + e.getMessage());
            return;
        }
        final Activity activity = MSDKPlatform.getActivity();
        if (activity != null) {
            // Copied into a final local so the anonymous Runnable can capture it.
            final MSDKRet finalWebViewResult = webViewResult;
            // The toast is posted to the UI thread whatever thread delivers the callback.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShareManager.showToast(activity.getApplicationContext(), finalWebViewResult.retCode);
                }
            });
        } else {
            MSDKLog.e("", "MSDKPlatform.getActivity() return null");
        }
    }

    /**
     * 获取webview配置
     */
    private String getWebViewConfig(MSDKWebViewReqInfo wbInfo, WebViewConfiguration configuration) {
        // Starts from the configuration values, then lets the request override them. Any exception
        // is caught, so the caller still receives whatever keys were added before the failure.
        JSONObject jsonConfig = new JSONObject();
        try {
            jsonConfig.put(CONFIG_KEY_X5_CLOSE, configuration.x5Close);
            jsonConfig.put(CONFIG_KEY_X5_UPLOAD, configuration.x5Upload);
            jsonConfig.put(CONFIG_KEY_PORTRAIT_BAR, configuration.portraitBar);
            jsonConfig.put(CONFIG_KEY_LANDSCAPE_BAR, configuration.landscapeBar);
            jsonConfig.put(CONFIG_KEY_IS_FULLSCREEN, configuration.isFullScreen);
            jsonConfig.put(CONFIG_KEY_SHARE_CHANNEL, configuration.shareChannel);
            jsonConfig.put(CONFIG_KEY_BACK_DISABLE, configuration.backDisable);
            jsonConfig.put(CONFIG_KEY_IS_DEBUG, configuration.isDebug);

            // The request can only turn fullscreen on, never off. With wbInfo.isFullScreen false,
            // the configuration value stands.
            if (wbInfo.isFullScreen) {
                jsonConfig.put(CONFIG_KEY_IS_FULLSCREEN, true);
            }

            // Each override applies only when extraJson contains the key. A non-boolean value
            // makes getBoolean throw and skips all later overrides.
            if (!IT.isEmpty(wbInfo.extraJson)) {
                JSONObject jsonExtra = new JSONObject(wbInfo.extraJson);
                if (jsonExtra.has(CONFIG_KEY_BACK_DISABLE)) {
                    jsonConfig.put(CONFIG_KEY_BACK_DISABLE, jsonExtra.getBoolean(CONFIG_KEY_BACK_DISABLE));
                }

                if (jsonExtra.has(CONFIG_KEY_PORTRAIT_BAR)) {
                    jsonConfig.put(CONFIG_KEY_PORTRAIT_BAR, jsonExtra.getBoolean(CONFIG_KEY_PORTRAIT_BAR));
                }

                if (jsonExtra.has(CONFIG_KEY_LANDSCAPE_BAR)) {
                    jsonConfig.put(CONFIG_KEY_LANDSCAPE_BAR, jsonExtra.getBoolean(CONFIG_KEY_LANDSCAPE_BAR));
                }

                // Example: if extraJson has WEBVIEW_REAL_NAME and the url's query contains
                // action_modal=abc, the config gains "action_modal":"abc". A url that contains the
                // text but has an empty parameter adds nothing.
                if (jsonExtra.has(MSDK_WEBVIEW_REAL_NAME) && IT.isNonEmpty(wbInfo.url) && wbInfo.url.contains(MSDK_WEBVIEW_ACTION_MODAL)) {
                    Uri uri = Uri.parse(wbInfo.url);
                    String action_modal = uri.getQueryParameter(MSDK_WEBVIEW_ACTION_MODAL);
                    MSDKLog.d("", "match url: " + wbInfo.url + ", action_modal: " + action_modal);
                    if (IT.isNonEmpty(action_modal)) {
                        jsonConfig.put(MSDK_WEBVIEW_ACTION_MODAL, action_modal);
                    }
                }

            }
        } catch (Exception e) {
            MSDKLog.e("", "parse params error: " + e.getMessage());
        }
        return jsonConfig.toString();
    }

    /**
     * A null or empty colour falls back to def. For example, parseColor("", "#333333") returns
     * 0xFF333333.
     */
    public static int parseColor(String color, String def) {
        if (color == null || color.isEmpty()) {
            color = def;
        }
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            MSDKLog.d("", e.getMessage());
        }
        // Reached when the string cannot be parsed, for instance parseColor("blue-ish", ...). The
        // result 0 is fully transparent black.
        return 0;
    }
}
