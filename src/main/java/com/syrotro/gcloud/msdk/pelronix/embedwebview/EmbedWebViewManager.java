/*
 * Manages one embedded web view shown over the host activity. openUrl builds a ToolBarWebView and
 * an EmbedJsProcessor bridge, shows them as a dialog or inside the activity, and loads the url.
 * Lifecycle, position, visibility, JS and share calls are then forwarded to that view on the UI
 * thread. The view's events come back through EmbedToolBarListener, which reports close, progress
 * and JS messages through WebViewUtils.callback and sends share requests through a
 * WebViewIPCActivity intent. onClose drops the view, bridge and activity reference, so later calls
 * do nothing until openUrl runs again.
 */
package com.syrotro.gcloud.msdk.pelronix.embedwebview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.api.webview.MSDKWebViewReqInfo;
import com.syrotro.gcloud.msdk.api.webview.MSDKWebViewRet;
import com.syrotro.gcloud.msdk.core.MSDKInnerCallback;
import com.syrotro.gcloud.msdk.pelronix.base.WebViewUtils;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.IT;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.view.ToolBarWebView;
import com.syrotro.gcloud.msdk.pelronix.view.ToolBarWebViewSetting;
import com.syrotro.gcloud.msdk.pelronix.webview.ShareManager;
import com.syrotro.gcloud.msdk.pelronix.webview.WebViewIPCActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mwebview 管理类
 */
public class EmbedWebViewManager {

    /**
     * Keys read from the request's extraJson: bgPath names the image passed to
     * setWebViewBackground, bgColor is an int colour that defaults to white, and withDialog
     * chooses dialog mode over activity mode.
     */
    public static final String KEY_WEBVIEW_BACKGROUND_PATH = "bgPath";      // 背景图路径
    public static final String KEY_WEBVIEW_BACKGROUND_COLOR = "bgColor";    // 网页背景颜色
    public static final String KEY_WEBVIEW_CAN_BACKPRESSED = "canBackPressed";  // 是否能够回退
    public static final String KEY_WEBVIEW_WITH_DIALOG = "withDialog";      // 是否使用dialog的方式打开
    public static final String KEY_WEBVIEW_IS_EMBED = "isEmbedWebView";     // 是否是轻量级webview

    /*webview*/
    private WeakReference<Activity> currentActivity;
    /**
     * Static and shared across opens. setPosition creates it lazily from the screen size, openUrl
     * applies it to each new view, and close resets it to null once a view existed, so the next
     * view gets its default layout again.
     */
    private static FrameLayout.LayoutParams mFrameLayoutParams = null;
    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile EmbedWebViewManager instance;
    /**
     * Filled once, when setPosition first creates the layout params; its width and height become
     * the default size for later setPosition calls.
     */
    private DisplayMetrics mDisplayMetrics;
    /**
     * Read from the MSDK_KEY_OBSERVER_ID key of extraJson, -1 when absent, and stamped on every
     * callback and IPC intent. onClose does not reset it.
     */
    private int mObserverId = -1;
    /**
     * Path of the last background that was actually applied, so the same image is not requested
     * twice; onClose sets it back to null.
     */
    private String backgroundImagePath;

    /*new webview*/
    private ToolBarWebView toolBarWebView = null;  // java 与 html交互界面
    /**
     * Created together in openUrl and cleared together in onClose; most methods treat a null value
     * as no open view.
     */
    private EmbedJsProcessor mJsBridge = null;              // JavaScript 接收处理类

    /**
     * 单例
     */
    public static EmbedWebViewManager getInstance() {

        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two racing threads from both constructing one.
        if (null == instance) {
            synchronized (EmbedWebViewManager.class) {
                if (null == instance) {
                    instance = new EmbedWebViewManager();
                }
            }
        }
        return instance;
    }

    private EmbedWebViewManager() {
    }

    // Activity 生命周期管理
    public void onPause() {
        // Each lifecycle hook hops to the UI thread and checks for null, because the view may
        // never have been opened or may already be closed.
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (null != toolBarWebView) {
                    toolBarWebView.onPause();
                }
            }
        });
    }

    public void onResume() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (null != toolBarWebView) {
                    toolBarWebView.onResume();
                }

                if (null != mJsBridge) {
                    mJsBridge.onResume();
                }
            }
        });
    }

    public void onStop() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (null != mJsBridge) {
                    mJsBridge.onStop();
                }
            }
        });
    }

    /**
     * Closes the view directly rather than through close(), so the layout params are left as they
     * are.
     */
    public void onDestroy() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (null != toolBarWebView) {
                    toolBarWebView.close();
                }
            }
        });
    }

    /**
     * Forwards results of activities started from the web page, such as file pickers, to the open
     * view.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (null != toolBarWebView) {
                    toolBarWebView.onActivityResult(requestCode, resultCode, data);
                }
            }
        });
    }


    /**
     * open url, 给MSDK层回调webview调用
     */
    public void openUrl(final String seqID, final MSDKWebViewReqInfo wbInfo) {
        MSDKLog.d("", "open url start, with observerId");
        // A missing request or an empty url, or no platform activity, ends the call before any
        // state changes.
        if (wbInfo == null || IT.isEmpty(wbInfo.url)) {
            MSDKLog.e("", "url can not be null");
            return;
        }
        if (MSDKPlatform.getActivity() == null) {
            MSDKLog.e("", "activity can not be null");
            return;
        }
        mObserverId = IT.getJsonInt(wbInfo.extraJson, "MSDK_KEY_OBSERVER_ID",
                -1);
        // Rebinds the weak reference whenever the platform activity is different or was collected,
        // so later UI posts go to the current activity.
        if (currentActivity == null || currentActivity.get() == null || currentActivity.get() !=
                MSDKPlatform.getActivity()) {
            if (MSDKPlatform.getActivity() != null) {
                currentActivity = new WeakReference<Activity>(MSDKPlatform.getActivity());
            }
        }
        if (currentActivity != null && currentActivity.get() != null) {
            MSDKLog.d("", "start " + currentActivity.get());
            // Everything below runs on the UI thread. close() comes first to tear down any
            // previous view; because Activity.runOnUiThread runs inline when already on that
            // thread, the old view and the layout params are gone before the new view is built.
            currentActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //先销毁webview
                    close();

                    // The config value is the default, and extraJson overrides it only when it has
                    // the key. For example, a config of true with
                    // {"WEBVIEW_LONG_CLICK_SAVE_PHOTO":false} gives false, and without the key it
                    // stays true. Malformed JSON is logged and keeps the config value.
                    boolean savePhotoEnable = IT.getConfig("WEBVIEW_LONG_CLICK_SAVE_PHOTO", true);

                    try {
                        if (IT.isNonEmpty(wbInfo.extraJson)) {
                            JSONObject jsonObject = new JSONObject(wbInfo.extraJson);
                            if (jsonObject.has("WEBVIEW_LONG_CLICK_SAVE_PHOTO")) {
                                savePhotoEnable = IT.getJsonBoolean(wbInfo.extraJson, "WEBVIEW_LONG_CLICK_SAVE_PHOTO", true);
                            }
                        }
                    } catch (JSONException e) {
                        MSDKLog.d("", e.getMessage());
                    }

                    /*创建webview 对象*/
                    toolBarWebView = new ToolBarWebView(MSDKPlatform.getActivity(), ToolBarWebViewSetting.getShareChannels(wbInfo.extraJson),
                            ToolBarWebViewSetting.isX5Enable(wbInfo.extraJson),
                            ToolBarWebViewSetting.isX5UploadEnable(wbInfo.extraJson),
                            ToolBarWebViewSetting.isPortraitBarEnable(wbInfo.extraJson),
                            ToolBarWebViewSetting.isLandscapeBarEnable(wbInfo.extraJson),
                            savePhotoEnable);
                    toolBarWebView.setToolBarEnable(ToolBarWebViewSetting.isToolBarEnable(wbInfo.extraJson));

                    // The bridge wraps the new view, and the listener routes the view's events
                    // back into this manager's shared fields.
                    mJsBridge = new EmbedJsProcessor(toolBarWebView);
                    toolBarWebView.setToolBarListener(new EmbedToolBarListener());

                    if (toolBarWebView == null) {
                        return;
                    }
                    /*以dialog的方式打开*/
                    if (IT.getJsonBoolean(wbInfo.extraJson, KEY_WEBVIEW_WITH_DIALOG, false)) {
                        MSDKLog.d("", "open with dialog");
                        // Dialog mode reads the back-press and fullscreen flags from extraJson.
                        // wbInfo.isFullScreen can only force fullscreen on; when it is false the
                        // extraJson value stands.
                        boolean enableBackPressed = ToolBarWebViewSetting.isBackpressEnable(wbInfo.extraJson);
                        boolean isFullscreen = ToolBarWebViewSetting.isFullscreenEnable(wbInfo.extraJson);
                        // 请求全屏时以全屏的方式打开
                        if (wbInfo.isFullScreen) {
                            isFullscreen = true;
                        }
                        toolBarWebView.showWithDialog(enableBackPressed, isFullscreen);
                    } else {    // 以activity的方式打开
                        MSDKLog.d("", "open in activity");
                        // Activity mode hands the view the current platform activity to attach to.
                        toolBarWebView.showWithActivity((Activity) (MSDKPlatform.getActivity()));
                    }

                    //设置之前设置的位置和大小
                    if (mFrameLayoutParams != null) {
                        // Applies a position stored by an earlier setPosition; this only happens
                        // if that call came when no view was open, because close() has just reset
                        // the params otherwise.
                        toolBarWebView.setLayoutParams(mFrameLayoutParams);
                    }

                    // 设置webview 背景色
                    toolBarWebView.setWebViewBackgroundColor(IT.getJsonInt(wbInfo.extraJson, KEY_WEBVIEW_BACKGROUND_COLOR,
                            Color.WHITE));
                    // The url loads last, after the display mode, layout and background colour are
                    // in place.
                    toolBarWebView.loadUrl(wbInfo.url);
                }
            });
        }
        //设置背景
        setWebViewBackground(IT.getJsonString(wbInfo.extraJson, KEY_WEBVIEW_BACKGROUND_PATH, ""));
    }

    /**
     * position is JSON with optional x, y, width and height. Missing values default to 0, 0 and
     * the full screen size. For example, {"x":100,"y":50} on a 1080x1920 display gives margins of
     * 100 and 50 at a size of 1080x1920.
     */
    public void setPosition(final String seqID, final String position) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // When there is no activity to measure, the params stay null and the guard below
                // ends the call.
                if (mFrameLayoutParams == null) {
                    mDisplayMetrics = new DisplayMetrics();
                    if (MSDKPlatform.getActivity() != null) {
                        ((Activity) (MSDKPlatform.getActivity())).getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
                        mFrameLayoutParams = new FrameLayout.LayoutParams(
                                mDisplayMetrics.widthPixels,
                                mDisplayMetrics.heightPixels);
                    }
                }
                if (mFrameLayoutParams == null || mDisplayMetrics == null) {
                    MSDKLog.d("", "embedwebview mFrameLayoutParams initialization failed");
                    return;
                }

                int x = IT.getJsonInt(position, "x", 0);
                int y = IT.getJsonInt(position, "y", 0);
                int width = IT.getJsonInt(position, "width", mDisplayMetrics.widthPixels);
                int height = IT.getJsonInt(position, "height", mDisplayMetrics.heightPixels);

                MSDKLog.d("", "set position : " + x + ", " + y + ", " + width + ", " + height);

                // START|TOP gravity makes the margins measure from the top-left corner of the
                // parent.
                mFrameLayoutParams.gravity = Gravity.START | Gravity.TOP;
                mFrameLayoutParams.leftMargin = x;
                mFrameLayoutParams.topMargin = y;
                mFrameLayoutParams.width = width;
                mFrameLayoutParams.height = height;

                // With no open view the values are only stored, and the next openUrl applies them.
                if (null != toolBarWebView) {
                    toolBarWebView.setLayoutParams(mFrameLayoutParams);
                }
            }
        });
    }

    /**
     * seqID is not used; visibility is passed to the view only when one is open.
     */
    public void setVisibility(final String seqID, final boolean visibility) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (null != toolBarWebView) {
                    toolBarWebView.setVisibility(visibility);
                }
            }
        });
    }

    /**
     * 设置webview的背景图片
     */
    private void setWebViewBackground(final String imagePath) {
        MSDKLog.d("", "setWebViewBackground：" + imagePath);
        //空或者相同的图片，不需要重新设置
        if (IT.isEmpty(imagePath) || imagePath.equals(backgroundImagePath)) {
            return;
        }
        //异步申请bitmap资源
        IT.queryBitmap(new MSDKInnerCallback<HashMap<String, Bitmap>>() {
            @Override
            public void onNotify(HashMap<String, Bitmap> result) {
                if (IT.isEmpty(result)) {
                    MSDKLog.e("", "query bitmap return null, return");
                    return;
                }

                // Taken from the map by this request's path; HashMap returns null if that key is
                // missing.
                final Bitmap bitmap = result.get(imagePath);
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have closed while the bitmap was loading.
                        if (null == toolBarWebView) {
                            MSDKLog.e("", "EmbedWebView is destroyed, skip background");
                            return;
                        }
                        toolBarWebView.setWebViewBackground(bitmap);
                        // The path is recorded only after the bitmap is applied, so a failed or
                        // skipped load is tried again on the next open.
                        backgroundImagePath = imagePath;
                    }
                });
            }

            @Override
            public void onResult(MSDKRet result) {
                MSDKLog.e("", "query bitmap failed");
            }
        }, imagePath);
    }

    /**
     * 发js到webview界面
     */
    public void callJS(final String seqID, final String jsonJsPara) {
        // Checks on the caller's thread and then again on the UI thread, because onClose can clear
        // the bridge between the two.
        MSDKLog.d(seqID, "call js:" + jsonJsPara);
        if (currentActivity == null || currentActivity.get() == null || toolBarWebView
                == null) {
            MSDKLog.e(seqID,
                    "EmbedWebView is destroyed:" + jsonJsPara);
            return;
        }
        currentActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == mJsBridge) {
                    MSDKLog.e(seqID, "EmbedWebView is destroyed:" + jsonJsPara);
                    return;
                }
                mJsBridge.sendToJs(jsonJsPara);
            }
        });
    }

    /**
     * 分享事件回调
     */
    public void onShareCallback(final String jsonPara) {
        MSDKLog.d("", "onShareCallback:" + jsonPara);
        // Does nothing when no view is open. Otherwise the JSON is parsed into an MSDKRet, and
        // only its retCode reaches the toast.
        if (currentActivity == null || currentActivity.get() == null || toolBarWebView
                == null) {
            return;
        }
        MSDKRet webViewResult = null;
        try {
            webViewResult = new MSDKRet(jsonPara);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A parse failure leaves the result null and drops the callback.
        if (webViewResult == null) {
            return;
        }
        final int retCode = webViewResult.retCode;
        currentActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShareManager.showToast(currentActivity.get().getApplicationContext(), retCode);
            }
        });
    }

    /**
     * 关闭webview
     */
    public void close() {
        // Only resets the layout params and asks the view to close. The other fields are cleared
        // in EmbedToolBarListener.onClose.
        MSDKLog.d("", "close web view");

        if (currentActivity == null || currentActivity.get() == null) {
            MSDKLog.e("", "EmbedWebView is already destroyed");
            return;
        }
        currentActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == toolBarWebView) {
                    return;
                }
                mFrameLayoutParams = null;
                toolBarWebView.close();
            }
        });
    }

    /**
     * 通过WebViewIPCActivity发送消息给游戏
     */
    private void sendMessageToGame(int what, String parasJsonMsg) {
        // Starts WebViewIPCActivity with the message type, payload and observer id as extras. The
        // seq id extra is always an empty string.
        MSDKLog.d("", "what = " + what + ", parasJsonMsg = " + parasJsonMsg);
        Intent intent = new Intent(MSDKPlatform.getActivity(), WebViewIPCActivity.class);
        intent.putExtra("ipc_webview_msg_type", what);
        intent.putExtra("ipc_webview_msg", parasJsonMsg);
        intent.putExtra("webview_key_observer_id", mObserverId);
        intent.putExtra("webview_key_seq_id", "");
        MSDKPlatform.getActivity().startActivity(intent);
    }

    /**
     * 将JS发给MSDK层处理
     */
    public void sendJsToGame(final String js) {
        // Wraps the raw JS payload as a webview result with retCode 0 and sends it through the
        // same callback path as close and progress events.
        MSDKLog.d("", "sendJsToGame:" + js);
        MSDKWebViewRet jsResult = new MSDKWebViewRet();
        jsResult.msgType = 101;
        jsResult.msgJsonData = js;
        jsResult.retCode = 0;
        jsResult.retMsg = "js call webview nativie";
        jsResult.methodNameID = 413;
        webviewCallback(mObserverId, jsResult, "");
    }

    /**
     * Serialises the result to JSON for WebViewUtils.callback. If serialisation fails, the error
     * is logged and the event is dropped.
     */
    private void webviewCallback(int observerId, MSDKWebViewRet ret, String seqID) {
        try {
            WebViewUtils.callback.embedwebviewCallback(mObserverId, ret.toJSONString(), "");
        } catch (JSONException err) {
            MSDKLog.e("", "ret convert to string err: " + err.getMessage());
        }
    }


    /**
     * new WebView与ToolBar WebView 回调事件
     */
    class EmbedToolBarListener implements ToolBarWebView.ToolBarListener {

        /*分享渠道回调*/
        @Override
        public void onShare(String channel) {
            // Maps the channel name to an index and then the index to a (msgWhat, shareType) pair.
            // Channels that share a shareType differ only by msgWhat, 103 or 102.
            MSDKLog.d("", "event from embed tool bar, onShare:" + channel);
            if (null == toolBarWebView) {
                MSDKLog.d("", "event from embed tool bar, share failed");
                return;
            }
            int msgWhat = 0;
            int shareChannel = -1;
            // An unknown name leaves the index at -1. That falls through with msgWhat 0, which the
            // check below rejects.
            switch (channel) {
                case "Browser":
                    shareChannel = 0;
                    break;
                case "QQ":
                    shareChannel = 1;
                    break;
                case "Qzone":
                    shareChannel = 2;
                    break;
                case "WeChat":
                    shareChannel = 3;
                    break;
                case "Moment":
                    shareChannel = 4;
                    break;
                case "Facebook":
                    shareChannel = 5;
                    break;
                default:
                    break;
            }
            String shareType = "";
            switch (shareChannel) {
                case 0:
                    // The browser channel opens the current url directly and returns, with no
                    // message to the game.
                    ShareManager.shareToBrowser(MSDKPlatform.getActivity(), toolBarWebView.getUrl());
                    return;
                case 1:
                    msgWhat = 103;
                    shareType = "QQ";
                    break;
                case 2:
                    msgWhat = 102;
                    shareType = "QQ";
                    break;
                case 3:
                    msgWhat = 103;
                    shareType = "WeChat";
                    break;
                case 4:
                    msgWhat = 102;
                    shareType = "WeChat";
                    break;
                case 5:
                    msgWhat = 102;
                    shareType = "Facebook";
                    break;
                default:
                    break;
            }
            if (msgWhat == 0 || IT.isEmpty(shareType)) {
                MSDKLog.d("", "handleShareEvent data error");
                return;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("channel", shareType);
                jsonObject.put("title", toolBarWebView.getTitle());
                String webviewUrl = toolBarWebView.getUrl();
                if (webviewUrl != null && webviewUrl.startsWith("file://")) {
                    MSDKLog.e("", "not allow to share illegal URL begins with \"file://\"");
                    return;
                }
                jsonObject.put("link", webviewUrl);
                jsonObject.put("type", 10001);
                jsonObject.put("thumbPath", toolBarWebView.getWebViewImagePath());
                jsonObject.put("isToastShow", true);
                // 标识来源于webview网页的分享
                jsonObject.put("from_key", 2);
                // The JSON payload goes through WebViewIPCActivity with msgWhat as its message
                // type.
                sendMessageToGame(msgWhat, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClose() {
            // Reports the close while the observer id is still set, then drops the view, bridge
            // and activity reference so the guards elsewhere see a closed view.
            MSDKLog.d("", "event from embed tool bar, onClose");
            MSDKWebViewRet closeResult = new MSDKWebViewRet();
            closeResult.msgType = 100;
            closeResult.retCode = 0;
            closeResult.retMsg = "close webview";
            closeResult.methodNameID = 411;
            webviewCallback(mObserverId, closeResult, "");

            toolBarWebView = null;
            mJsBridge = null;
            if (null != currentActivity) {
                currentActivity.clear();
            }
            currentActivity = null;
            // Cleared so the same background image is loaded again for the next view.
            backgroundImagePath = null;

            System.gc();
        }

        @Override
        public boolean onJsPrompt(String message) {
            // Returns false when no bridge exists, and otherwise whatever processJsMessage reports
            // for the message.
            MSDKLog.d("", "event from embed tool bar, onJsPrompt:" + message);
            if (null == mJsBridge) {
                return false;
            }
            return mJsBridge.processJsMessage(message);
        }

        @Override
        public void onProgress(int progress) {
            // Each progress event sends the percentage and the view's current url through the
            // callback; events that arrive after onClose are logged and ignored.
            if (null == toolBarWebView) {
                MSDKLog.e("", "event from embed tool bar, but tool bar WebView is closed!");
                return;
            }

            MSDKLog.d("", "event from embed tool bar, onProgress:" + progress);

            MSDKWebViewRet progressResult = new MSDKWebViewRet();
            progressResult.msgType = 111;
            progressResult.embedProgress = progress;
            progressResult.embedUrl = toolBarWebView.getUrl();
            progressResult.retCode = 0;
            progressResult.retMsg = "webview progress";
            progressResult.methodNameID = 416;
            webviewCallback(mObserverId, progressResult, "");
        }
    }

    /**
     * Compares thread ids to detect the main thread. There the task runs inline and synchronously;
     * elsewhere it is posted to the platform activity. With no activity the task is dropped and
     * only logged.
     */
    private void runOnUIThread(Runnable task) {
        if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
            task.run();
        } else {
            if (null != MSDKPlatform.getActivity()) {
                MSDKPlatform.getActivity().runOnUiThread(task);
            } else {
                MSDKLog.e("",
                        "EmbedWebView runOnUIThread failed, MSDKPlatform get Activity is " +
                                "null");
            }
        }
    }
}
