/*
 * Hosts an in-app web page in an activity built on the smtt WebView. onCreate reads intent extras
 * and a JSON config, builds the views, loads the URL and starts a background HandlerThread whose
 * MsgHandler is handed to JsProcessor. Pages call native code mostly through JS prompts:
 * CustomWebChromeClient answers some of them itself and passes the rest to JsProcessor. Requests
 * meant for the game are packed into intents for WebViewIPCActivity by sendMessageToGame, and
 * results go back to the page as evaluated script strings. Title bar and toolbar visibility depend
 * on orientation, the fullscreen flag and vertical flings. onDestroy sends closing messages,
 * destroys the WebView, deletes the cached picture, resets the web view mode and quits the thread.
 */
package com.syrotro.gcloud.msdk.pelronix.webview;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.NDKHelper;
import com.syrotro.gcloud.msdk.pelronix.core.tools.IT;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.view.LoadingView;
import com.syrotro.gcloud.msdk.tools.FileUtils;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Toolbar and title bar buttons all report to onClick, which dispatches on the view ID taken from
 * WebViewResID. The AdapterView item-click method has an empty body, and share-list clicks arrive
 * through ShareAdapter's own listener.
 */
public class WebViewActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    static {

        // The static initializer calls NDKHelper.loadSO once, when the class is first loaded, so
        // the call has been made before any instance or onCreate exists.
        NDKHelper.loadSO();

    }


    protected WebView mWebView;
    private ViewGroup mParentLayout;
    private RelativeLayout mTitleBar;
    private LinearLayout mToolBar;
    private ImageButton mRefreshBtn;
    private ImageButton mStopBtn;
    private ImageButton mBackBtn;
    private ImageButton mBackUnclickableBtn;
    private ImageButton mForwardBtn;
    private ImageButton mForwardUnclickableBtn;
    private View mLandMoreBtn;
    private View mReturnAppBtn;
    private ImageButton mOpenBrowserBtn;
    private ImageButton mMoreBtn;
    private Dialog mMoreDlg;
    private Dialog mDownloadDlg;
    /**
     * Non-null while a page's fullscreen custom view, such as video, is attached to the decor
     * view. While it is set, the back button closes it instead of stepping back through history.
     */
    private View mCustomView;
    private IX5WebChromeClient.CustomViewCallback mCustomViewCallback;
    private CustomWebChromeClient mWebChromeClient;

    /**
     * Both file-chooser callbacks share this request code. onActivityResult answers whichever
     * callback is pending and then nulls it, so each one is called at most once.
     */
    private final static int REQUESTCODE_FILECHOOSER = 1;
    private ValueCallback<Uri> uploadFile;
    private ValueCallback<Uri[]> uploadFileArray;

    private GestureDetector mDetector;
    /**
     * Fling thresholds and the bar height are in pixels. initAnimation reads them from dimension
     * resources, and WebViewGestureListener compares touch distances against them.
     */
    private int mFlingLimitX;
    private int mFlingLimitY;
    private int mBarHeight;
    private ValueAnimator mToolBarHide, mToolBarShow;
    private ValueAnimator mTitleBarHide, mTitleBarShow;
    private Animation mAnimationToolbarHide;
    private Animation mAnimationToolbarShow;
    private Animation mAnimationTitlebarHide;
    private Animation mAnimationTitlebarShow;

    /**
     * These fade the toolbar background between the visible and invisible color resources while
     * the bar slides. They exist only on the API 11+ path.
     */
    private ValueAnimator mColorHide, mColorShow;

    private String mOriginalUrl;
    private String mUserAgent;
    private String mTitleStr;
    private TextView mWebTitle;

    private String loadingColor;
    private String titleBarColor; //title bar color
    private String toolBarColor; //toolbar color
    private boolean isCloseLoading;
    /**
     * Fractions derived in handleIntent from integer percentages: an extra of 80 gives 0.8f, and a
     * missing extra falls back to 100, which gives full opacity.
     */
    private float titleBarAlpha;
    private float toolBarAlpha;

    //share
    private ShareAnimMenu mShareAnimMenu;
    private RecyclerView mShareRecyclerView;
    private SimpleAdapter mAdapter;
    /**
     * Rebuilt by initShareLayoutData each time the share menu opens. handleShareEvent indexes it
     * with the clicked adapter position, so the list and the adapter must come from the same call.
     */
    List<ShareAdapter.ItemData> mShareDataList = null;

    private String mShareChannel;
    /**
     * Starts true and is cleared only when the config channel is "NONE". When it is false, the
     * portrait more button and the landscape more button's container are hidden.
     */
    private boolean mShareEnable = true;


    //webview shows full screen
    private boolean isFullScreen;
    /**
     * Read by onBackPressed. When it is true, the hardware back key does nothing.
     */
    private boolean isBackDisable;

    //Title : show/hide
    private Boolean titlebarHideable = false;

    //Toolbar : show/hide
    private Boolean toolbarPortraitHideable = false;
    /**
     * Portrait toolbar hiding shares the portrait config value with title bar hiding. The
     * landscape toolbar has its own value. The fling handler checks the flag that matches the
     * current orientation.
     */
    private Boolean toolbarLandscapeHideable = false;

    //Used for controlling both toolbar and titlebar show or hide
    private Boolean mIsShow = true;

    //Request screen orientation
    private int mOrientation = -1;
    /**
     * Mirrors Configuration.orientation: 2 for landscape and 1 for anything else. onCreate sets it
     * and onConfigurationChanged updates it, and the bar logic branches on it.
     */
    private int mWebViewOrientation;

    /**
     * Saved by onShowCustomView and restored by onHideCustomView, so the window looks the same
     * again after a fullscreen video closes.
     */
    private int mOriginalSystemUiVisibility;
    private int mOriginalOrientation;
	/**
	 * Sent as the "type" field in the share parameters that handleShareEvent builds.
	 */
	private static final int FRIEND_REQ_LINK = 10001;
    /**
     * openType becomes MODAL or NOT_MODAL from the action_modal config string. onDestroy turns
     * that into flag -3 with FAIL_DESC or flag 0 with SUCCESS_DESC.
     */
    private static final int MODAL = 1;
    private static final String MODAL_STR = "1";
    private static final int NOT_MODAL = 0;
    private static final int SUCCESS_FLAG = 0;
    private static final int FAIL_FLAG = -3;
    private static final String FLAG = "flag";
    private static final String DESC = "desc";
    private static final String FAIL_DESC = "h5 real name auth failed";
    private static final String SUCCESS_DESC = "h5 real name auth succeed";

    /**
     * Taken from the intent in handleIntent and attached, together with seqId, to every intent
     * that sendMessageToGame starts.
     */
    private int observerId = -1;
    private HandlerThread mHandlerThread;
    private String seqId = "";

    /**
     * Folder name that getWebViewImagePath passes to IT.saveBitmapToLocal for the share thumbnail
     * capture.
     */
    private String CAPTURE_LOCATION = "webview_capture";
    /**
     * MSDKMETHOD is the JSON key that onJsPrompt reads to choose a native method.
     * WXGAMELINE_METHOD is the value that returns the stored game-line picture.
     */
    private String MSDKMETHOD = "MsdkMethod";
    private String WXGAMELINE_METHOD = "WGGetWXGameLinePicture";
    /**
     * Starts false. The long-click handler reloads it from the WEBVIEW_LONG_CLICK_SAVE_PHOTO extra
     * only when that extra exists, so without the extra images are never offered for saving.
     */
    private boolean savePhoto;
    private FileUtils fileUtils = new FileUtils();


    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Debug logging follows CONFIG_KEY_IS_DEBUG in the webview_config JSON. A malformed config
        // or a missing key throws JSONException, which turns debug logging off.
        try {

            if (getIntent() != null) {
                String config = getIntent().getStringExtra("webview_config");
                if (config != null && !config.isEmpty()) {
                    JSONObject configObj = new JSONObject(config);
                    boolean isDebug = configObj.getBoolean("CONFIG_KEY_IS_DEBUG");
                    MSDKLog.setIsDebug(isDebug);

                }

            }
        } catch (JSONException e) {
            MSDKLog.setIsDebug(false);
        }
        // From API 28, a process whose name contains msdk_inner_webview gets its own WebView data
        // directory suffix. The platform requires this when several processes use WebView, and it
        // must happen before any WebView in the process is created, which is why it runs ahead of
        // setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = null;
            processName = Application.getProcessName();
            if (processName.contains("msdk_inner_webview")) {
                try {
                    android.webkit.WebView.setDataDirectorySuffix("msdk_inner_webview");
                } catch (Exception e) {
                    MSDKLog.d("", e.getMessage());
                }
            }
        }

        // Registers this activity as the current one. initLayout later passes
        // MSDKPlatform.getActivityCur() to the LoadingView, so this must come first.
        MSDKPlatform.setActivityCur(this);

        MSDKLog.d(INFO_FLAG, "BEGIN");

        //根据配置决定是否强制使用系统webview内核
        handleX5Intent(getIntent());


        // requestWindowFeature must be called before setContentView, otherwise the framework
        // throws.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WebViewResID.init(this);

        // A zero layout ID after WebViewResID.init means no layout was resolved, so the activity
        // finishes without inflating anything.
        if (WebViewResID.layout_webview_activity == 0) {
            MSDKLog.e(ERROR_FLAG, "WebViewResID.layout_webview_activity == 0x00");
            finish();
            return;
        }
        // 2 is Configuration.ORIENTATION_LANDSCAPE. Starting in landscape also hides the status
        // bar through FLAG_FULLSCREEN.
        if (2 == getResources().getConfiguration().orientation) {
            mWebViewOrientation = 2;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mWebViewOrientation = 1;
        }
        // The detector is created before the view so the touch listener below can pass every event
        // to it.
        mDetector = new GestureDetector(this, new WebViewGestureListener());
        // handleIntent runs before the layout and initWebView because it fills mUserAgent,
        // mShareEnable, the bar colors and the hideable flags that they read. It also requests the
        // screen orientation.
        handleIntent(getIntent());
        setContentView(WebViewResID.layout_webview_activity);

        mWebView = (WebView) findViewById(WebViewResID.webview);
        if (mWebView == null) {
            MSDKLog.e(ERROR_FLAG, "Fail to instance webview");
            finish();
            return;
        }

        // The listener returns false, so the WebView still gets every event for scrolling, links
        // and zoom. The gesture detector only watches the events to detect flings.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mDetector.onTouchEvent(event);
                return false;
            }
        });


        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only image hits are handled here. Any other hit type returns false, which leaves
                // the default long-press behaviour in place.
                WebView.HitTestResult result = mWebView.getHitTestResult();
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                        result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // 获取长按的图片的路径
                    String urlStr = result.getExtra();
                    if (!TextUtils.isEmpty(urlStr)) {
                        MSDKLog.d(INFO_FLAG, "Get image url:" + urlStr);
                        if (getIntent() != null && getIntent().hasExtra("WEBVIEW_LONG_CLICK_SAVE_PHOTO")) {
                            savePhoto = getIntent().getBooleanExtra("WEBVIEW_LONG_CLICK_SAVE_PHOTO", true);
                        }
                        if (savePhoto) {
                            savePhotoFromUrl(urlStr);
                        } else {
                            MSDKLog.d(INFO_FLAG, "close webview long click save photo");
                        }
                    } else {
                        MSDKLog.e(ERROR_FLAG, "Image url is null");
                    }
                    // return true;代表事件处理结束，不会再触发onItemClick事件，如果为false，那么还会触发onClick事件。
                    return true;
                }
                return false;
            }
        });

        // The order matters. initWebView installs the clients before loadUrl starts loading.
        // initLayout must bind the bars and buttons before checkToolbarStatus,
        // checkBackForwardBtnState and setFullScreen use them. initAnimation captures the bars'
        // layout params.
        initWebView();
        loadUrl();
        initLayout();
        checkToolbarStatus();
        checkBackForwardBtnState();
        initAnimation();

        setFullScreen(isFullScreen);
        // Immersive mode is applied only when the config also asked for fullscreen and the intent
        // carries the extra set to true.
        if (getIntent() != null && getIntent().hasExtra("WEBVIEW_IMMERSIVE_MODE")) {
            boolean immersiveMode = getIntent().getBooleanExtra("WEBVIEW_IMMERSIVE_MODE", false);
            if (isFullScreen && immersiveMode) {
                MSDKLog.d(INFO_FLAG, "set immersive mode");
                setImmersiveMode();
            }
        }

        // The background thread hosts MsgHandler, so messages from JsProcessor are handled off the
        // UI thread. Cases that change views or finish the activity post back with runOnUiThread.
        // onDestroy quits this thread.
        HandlerThread thread = new HandlerThread("handler-thread-activity");
        thread.start();
        mHandlerThread = thread;

        MsgHandler mainHandler = new MsgHandler(thread.getLooper());
        JsProcessor.getInstance().init(mainHandler);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MSDKLog.d(INFO_FLAG, "onNewIntent invoked");
        /** 检测允许加载*/
        if (intent != null && mWebView != null) {
            if (!isAllowReload(intent)) {
                MSDKLog.d(INFO_FLAG, "not allow onNewIntent WebViewActivity");
                return;
            } else {
                handleIntent(intent);
                if (intent.hasExtra("webview_url")) {
                    loadUrl();
                }
            }
        } else {
            MSDKLog.d(INFO_FLAG, "not allow onNewIntent WebViewActivity");
            return;
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MSDKLog.d(INFO_FLAG, "WebViewActivity onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
        // On success, the array callback takes precedence over the single-Uri one. Only the first
        // picked Uri is reported, as a one-element array, and a null data intent reports null. On
        // cancel, both pending callbacks get null. Any other result code leaves them pending until
        // the next chooser request answers them with null.
        if (Activity.RESULT_OK == resultCode) {
            if (REQUESTCODE_FILECHOOSER == requestCode) {
                if (null != uploadFileArray) {
                    Uri result[] = (data == null) ? null : new Uri[]{data.getData()};
                    uploadFileArray.onReceiveValue(result);
                    uploadFileArray = null;
                } else if (null != uploadFile) {
                    Uri result = (data == null) ? null : data.getData();
                    uploadFile.onReceiveValue(result);
                    uploadFile = null;
                }
            }
        } else if (Activity.RESULT_CANCELED == resultCode) {
            if (null != uploadFileArray) {
                uploadFileArray.onReceiveValue(null);
                uploadFileArray = null;
            }
            if (null != uploadFile) {
                uploadFile.onReceiveValue(null);
                uploadFile = null;
            }
        }

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called instead of recreation when the activity handles the change itself. It re-derives
        // the landscape flag, reapplies fullscreen and bar state, and rebuilds the share list
        // adapter.
        if (2 == newConfig.orientation) {
            mWebViewOrientation = 2;
        } else {
            mWebViewOrientation = 1;
        }
        setFullScreen(isFullScreen);
        checkToolbarStatus();
        initShareLayoutData();
    }

    @Override
    public void onClick(View v) {
        // Back first closes a fullscreen custom view if one is showing. Only when none is showing
        // does it step back through page history.
        if (v.getId() == WebViewResID.back) {
            if (mCustomView != null) {
                if (mWebChromeClient != null) {
                    mWebChromeClient.onHideCustomView();
                }
            } else if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
        } else if (v.getId() == WebViewResID.forward) {
            if (mWebView.canGoForward()) {
                mWebView.goForward();
            }
        } else if (v.getId() == WebViewResID.refresh) {
            mWebView.reload();
        } else if (v.getId() == WebViewResID.stop) {
            mWebView.stopLoading();
        } else if (v.getId() == WebViewResID.openByBrowser) {
            ShareManager.shareToBrowser(getApplicationContext(), mWebView.getUrl());
        } else if (v.getId() == WebViewResID.return_app) {
            finish();
        } else if (v.getId() == WebViewResID.more || v.getId() == WebViewResID.land_more) {
            initShareLayoutData();
            if (mShareAnimMenu != null) {
                mShareAnimMenu.show();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoadingView.destroy();
        MSDKLog.d(INFO_FLAG, "END");

        MSDKLog.d(INFO_FLAG, "openType: " + openType + ", isRealNameAuthNotify: " + isRealNameAuthNotify);
        // openType stays -1 unless the config had action_modal. If the page never sent
        // OnWebRealNameAuthNotify, closing sends the result itself as message 106: modal (1)
        // reports flag -3 (failure), and non-modal reports flag 0 (success).
        if (openType != -1 && !isRealNameAuthNotify) {
            try {
                JSONObject realNameObj = new JSONObject();
                if (openType == 1) {
                    // 失败
                    realNameObj.put(FLAG, FAIL_FLAG);
                    realNameObj.put(DESC, FAIL_DESC);
                } else {
                    // 成功
                    realNameObj.put(FLAG, SUCCESS_FLAG);
                    realNameObj.put(DESC, SUCCESS_DESC);
                }
                MSDKLog.d(INFO_FLAG, "extra real name auth notify");
                sendMessageToGame(106, realNameObj.toString());
            } catch (JSONException e) {
                MSDKLog.e(INFO_FLAG, "unknown error: " + e.getMessage());
            }
        }

        // Both are cleared after the report, so this instance sends the extra notification at most
        // once.
        openType = -1;
        isRealNameAuthNotify = false;
        String toMainGameParams="";
        // Message 21 is sent on every destroy. In GCloudMode the payload names that mode;
        // otherwise it carries no JSON.
        if(MSDKWebViewMode.GetWebViewMode() == MSDKWebViewModeType.GCloudMode){
        	toMainGameParams="{\"MSDK_WEBVIEW_MODE\":\"GCloudMode\"}";
        }

        sendMessageToGame(21,toMainGameParams);

        // Child views are removed and the WebView is detached from its parent before destroy() is
        // called on it.
        if (mWebView != null) {
            mWebView.removeAllViews();
            if (mParentLayout != null) {
                mParentLayout.removeView(mWebView);
            }
            mWebView.destroy();
        }

        if (mMoreDlg != null && mMoreDlg.isShowing()) {
            mMoreDlg.dismiss();
            mMoreDlg = null;
        }

        if (mDownloadDlg != null && mDownloadDlg.isShowing()) {
            mDownloadDlg.dismiss();
            mDownloadDlg = null;
        }
        // Removes the wxgameline.jpg file that getGameLinePicture serves to pages, so it does not
        // outlive this screen.
        deleteGamelinePicture();

        /** 重置webviewmode */
        MSDKWebViewMode.SetWebViewMode(MSDKWebViewModeType.DefaultMode);

        // quit() ends the looper and drops any messages still queued, so no JsProcessor request is
        // handled after destroy.
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are passed to the WebView so it stops and restarts its page work with
        // the activity. The null check covers an onCreate that finished early.
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    private void setImmersiveMode() {
        // On API 28 and later, content may extend into the short-edge display cutout and the decor
        // background turns black. Earlier systems use WebViewCommonUtil's notch handling only when
        // isNotch reports a notch.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
            getWindow().getDecorView().setBackgroundColor(0xff000000);
        } else if (WebViewCommonUtil.isNotch()) {
            MSDKLog.d(INFO_FLAG, "miui system, is notch");
            //MIUI 刘海屏适配
            WebViewCommonUtil.setDisplayInNotch(getWindow());
        }
        // The flags are OR-ed onto the current visibility. IMMERSIVE_STICKY means a swipe shows
        // the bars only briefly, and they hide again without the app resetting the flags.
        if (Build.VERSION.SDK_INT >= 19) {
            //hide nav bar and status bar (except for users to expand it)
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            );
        }
    }

    /**
     * 此方法为x5 webview专用，提供对X5内核进行一些定制配置
     *
     * @param intent
     */
    public void handleX5Intent(Intent intent) {
        // This runs before setContentView, so the choice of system WebView is made before the
        // layout's WebView is created. A missing intent or config returns quietly. A missing key
        // or invalid JSON throws inside the try and is only logged.
        if (null == intent) {
            return;
        }
        String config = intent.getStringExtra("webview_config");
        if (null == config) {
            return;
        }
        MSDKLog.d(INFO_FLAG, "handleX5Intent:" + config);


        try {
            JSONObject obj = new JSONObject(config);

            boolean isX5Close = obj.getBoolean("WEBVIEW_X5_CLOSE_ANDROID");
            if (isX5Close) {
                MSDKLog.d(INFO_FLAG, "QbSdk forceSysWebView");
                QbSdk.forceSysWebView();
            }

        } catch (Exception e) {
            MSDKLog.e(INFO_FLAG, "handleX5Intent, parsing json with error: " + e.getMessage());
        }

    }

    private void handleIntent(Intent intent) {
        if (null != intent) {
            // The web view mode changes only when the extra is present. Otherwise the mode set by
            // an earlier intent stays.
            if (intent.hasExtra("MSDK_WEBVIEW_MODE")) {
                setWebViewMode(intent);
            }
            if (intent.hasExtra("user_agent")) {
                mUserAgent = intent.getStringExtra("user_agent");
            }
            // Page settings are read only when the url and config extras are both present. An
            // intent without them but with webview_calljs runs script in the page that is already
            // loaded.
            if (intent.hasExtra("webview_url") && intent.hasExtra("webview_config")) {
                mOriginalUrl = intent.getStringExtra("webview_url");
                loadingColor = intent.getStringExtra("webview_key_loading_color");
                // The color extra comes without '#'; "FF3366" becomes "#FF3366".
                // checkToolbarStatus passes this string to WebViewManager.parseColor together with
                // a default color.
                titleBarColor = "#" + intent.getStringExtra("webview_key_title_bar_color");
                // The alpha extra is an integer percentage: 50 gives 0.5f, and the default of 100
                // gives 1.0f.
                titleBarAlpha = (float) (intent.getIntExtra("webview_key_title_bar_alpha", 100) / 100.0);
                toolBarColor = "#" + intent.getStringExtra("webview_key_tool_bar_color");
                toolBarAlpha = (float) (intent.getIntExtra("webview_key_tool_bar_alpha", 100) / 100.0);
                isCloseLoading = intent.getBooleanExtra("closeLoadingView", false);
                String config = intent.getStringExtra("webview_config");
                MSDKLog.d(INFO_FLAG, "webview config = " + config);
                // Keys are read in order with getters that throw. The first missing or mistyped
                // key stops the rest, and later fields keep their earlier values. For example, a
                // config without WEBVIEW_SHARE_CHANNEL skips engine setup, bar hiding, fullscreen
                // and back-disable.
                try {
                    JSONObject obj = new JSONObject(config);
                    mShareChannel = obj.getString("WEBVIEW_SHARE_CHANNEL");
                    if ("NONE".equals(mShareChannel)) {
                        mShareEnable = false;
                    }
                    boolean isX5Close = obj.getBoolean("WEBVIEW_X5_CLOSE_ANDROID");
                    boolean isX5Upload = obj.getBoolean(CONFIG_KEY_X5_UPLOAD_ANDROID);
                    // Engine setup happens here, inside handleIntent, which onCreate calls before
                    // the layout inflates the WebView.
                    initX5Config(isX5Close, isX5Upload);
                    toolbarPortraitHideable = titlebarHideable = obj.getBoolean("WEBVIEW_PORTRAIT_BAR_HIDEABLE");
                    toolbarLandscapeHideable = obj.getBoolean("WEBVIEW_LANDSCAPE_BAR_HIDEABLE");
                    isFullScreen = obj.getBoolean("WEBVIEW_IS_FULLSCREEN");
                    isBackDisable = obj.getBoolean("CONFIG_KEY_BACK_DISABLE");

                    // The value "1" gives MODAL, and any other string gives NOT_MODAL. If the key
                    // is absent, openType stays as it was, so onDestroy may send no extra result.
                    if (obj.has(ACTION_MODAL)) {
                        String value = obj.getString(ACTION_MODAL);
                        openType = (MODAL_STR.equals(value) ? MODAL : NOT_MODAL);
                    }

                } catch (Exception e) {
                    MSDKLog.e(INFO_FLAG, "handleIntent, parsing json with error: " + e.getMessage());
                }
                //显示屏横竖版设置
                mOrientation = intent.getIntExtra("webview_screen", 1);
                switch (mOrientation) {
                    case 1:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        break;
                    case 2:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        break;
                    case 3:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                    default:
                        MSDKLog.d(INFO_FLAG, "mOrientation is " + mOrientation + ", type error");
                        break;
                }
            } else if (intent.hasExtra("webview_calljs")) {
                String jsonPara = intent.getStringExtra("webview_calljs");
                callJs(jsonPara);
            }

            // Only a value other than -1 replaces observerId, so a later intent without the extra
            // keeps the earlier ID. seqId likewise changes only when its extra is present.
            if (intent.getIntExtra("webview_key_observer_id", -1) != -1) {
                observerId = intent.getIntExtra("webview_key_observer_id", -1);
            }
            if (intent.hasExtra("webview_key_seq_id")) {
                seqId = intent.getStringExtra("webview_key_seq_id");
            }
        } else {
            MSDKLog.e(ERROR_FLAG, "Start WebViewActivity error, without intent data");
            finish();
        }
    }

    /**
     * Only one case is refused: the current mode is GameMode and the new intent asks for
     * "GCloudMode". Every other combination is allowed, including a null intent.
     */
    private boolean isAllowReload(Intent intent){
    	return !(intent != null && MSDKWebViewMode.GetWebViewMode() == MSDKWebViewModeType.GameMode && intent.hasExtra("MSDK_WEBVIEW_MODE") && intent.getStringExtra("MSDK_WEBVIEW_MODE").equals("GCloudMode"));
    }
    
    private void setWebViewMode(Intent intent){
    	// Any value other than exactly "GCloudMode" selects GameMode. The comparison is
    	// case-sensitive.
    	if (intent.hasExtra("MSDK_WEBVIEW_MODE") && intent.getStringExtra("MSDK_WEBVIEW_MODE").equals("GCloudMode")) {
    		MSDKWebViewMode.SetWebViewMode(MSDKWebViewModeType.GCloudMode);
    	}else {
    		MSDKWebViewMode.SetWebViewMode(MSDKWebViewModeType.GameMode);
    	}
    }

    @SuppressWarnings("deprecation")
    private void initWebView() {
        // The chrome client is kept in a field so onClick can call its onHideCustomView when back
        // is pressed.
        mWebChromeClient = new CustomWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);

        mWebView.setWebViewClient(new com.tencent.smtt.sdk.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView webView, String url) {
            	MSDKLog.d(INFO_FLAG, "loading url:"+ url);
                return WebViewCommonUtil.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public void onPageFinished(com.tencent.smtt.sdk.WebView webView, String url) {

                // When a page finishes, the loading animation is cancelled, the arrows are
                // updated, stop is swapped for refresh, and the page title is shown.
                LoadingView.cancel();
                
                checkBackForwardBtnState();
                refreshUIAfterStop();
                
                mWebTitle.setText(mWebView.getTitle());

            }

            @Override
            public void onPageStarted(com.tencent.smtt.sdk.WebView webView, String s, Bitmap bitmap) {

            	// When a page starts, refresh is swapped for stop. The title shown is whatever the
            	// WebView reports at that moment.
            	refreshUIAfterStartLoading();
            	
            	mWebTitle.setText(mWebView.getTitle());

            }
        });

        //下载链接交给外部应用打开
        mWebView.setDownloadListener(new com.tencent.smtt.sdk.DownloadListener() {
            @Override
            public void onDownloadStart(String s, String s1, String s2, String s3, long l) {
                // Downloads are handed to any app that can view the URL. If none is installed, the
                // exception is printed and the download is dropped.
                try {
                    Uri uri = Uri.parse(s);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // Removes the named JavaScript interfaces that older platform WebViews could expose by
        // themselves.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            mWebView.removeJavascriptInterface("accessibility");
            mWebView.removeJavascriptInterface("accessibilityTraversal");
        }

        com.tencent.smtt.sdk.WebSettings setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true);

        // Allow file access, but not from file URLs
        setting.setAllowFileAccess(true);
        setting.setAllowFileAccessFromFileURLs(false);
        setting.setAllowUniversalAccessFromFileURLs(false);


        //自适应屏幕
        setting.setLayoutAlgorithm(com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        setting.setSupportZoom(true);
        setting.setBuiltInZoomControls(true);
        setting.setUseWideViewPort(true);
        // With multiple windows switched off, links that target a new window load in this same
        // WebView.
        setting.setSupportMultipleWindows(false);

        if (android.os.Build.VERSION.SDK_INT >= 11) {
            // Pinch and built-in zoom stay on, but the on-screen zoom buttons are hidden.
            setting.setDisplayZoomControls(false);
        }

        setting.setLoadWithOverviewMode(true);
        setting.setAppCacheEnabled(true);

        // enable Web Storage: localStorage, sessionStorage
        setting.setDatabaseEnabled(true);
        setting.setDomStorageEnabled(true);
        setting.setGeolocationEnabled(true);
        setting.setAppCacheMaxSize(Long.MAX_VALUE);
        // The cache, database and geolocation paths are app-private directories from getDir with
        // mode 0 (MODE_PRIVATE).
        setting.setAppCachePath(this.getDir("appcache", 0).getPath());
        setting.setDatabasePath(this.getDir("databases", 0).getPath());
        setting.setGeolocationDatabasePath(this.getDir("geolocation", 0).getPath());
        setting.setPluginState(com.tencent.smtt.sdk.WebSettings.PluginState.ON_DEMAND);
        setting.setRenderPriority(com.tencent.smtt.sdk.WebSettings.RenderPriority.HIGH);
        // The extra user agent is appended directly to the engine's default string, with no
        // separator added.
        if (mUserAgent != null) {
            setting.setUserAgentString(setting.getUserAgentString() + mUserAgent);
        }
        MSDKLog.d(INFO_FLAG, "useragent : " + mWebView.getSettings().getUserAgentString());

        // Text zoom is fixed at 100 percent.
        setting.setTextZoom(100);

        // CookieSyncManager needs createInstance before getInstance. Third-party cookies are
        // accepted only from API 21, where that setting exists.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }
        
        /**内核信息*/
        String info = System.currentTimeMillis() + ":";
        if (mWebView.getX5WebViewExtension() != null) {
            info += "Using tbs webView core. TbsCoreVersion:"+ com.tencent.smtt.sdk.WebView.getTbsCoreVersion(this)
                                      +" TbsSDKVersion:"+ com.tencent.smtt.sdk.WebView.getTbsSDKVersion(this);
        } else {
            info += "Using System webView core.";
        }
       
    }

    private void loadUrl() {
        // A null or empty URL leaves whatever page is currently shown.
        if (TextUtils.isEmpty(mOriginalUrl)) {
            MSDKLog.d(INFO_FLAG, "mOriginalUrl is empty!");
            return;
        }
        mWebView.loadUrl(mOriginalUrl);
    }

    private void initLayout() {
        // Every button below is looked up without a null check, so each ID must exist in the
        // inflated layout.
        mParentLayout = (ViewGroup) findViewById(WebViewResID.playout);
        mWebTitle = (TextView) findViewById(WebViewResID.webTitle);
        mTitleBar = (RelativeLayout) findViewById(WebViewResID.titleBar);
        mToolBar = (LinearLayout) findViewById(WebViewResID.toolbar);
        mRefreshBtn = (ImageButton) findViewById(WebViewResID.refresh);
        mRefreshBtn.setOnClickListener(this);
        mStopBtn = (ImageButton) findViewById(WebViewResID.stop);
        mStopBtn.setOnClickListener(this);
        
        mBackBtn = (ImageButton) findViewById(WebViewResID.back);
        mBackBtn.setOnClickListener(this);
        mBackUnclickableBtn = (ImageButton) findViewById(WebViewResID.backUnclickable);
        mForwardBtn = (ImageButton) findViewById(WebViewResID.forward);
        mForwardBtn.setOnClickListener(this);
        mForwardUnclickableBtn = (ImageButton) findViewById(WebViewResID.forwardUnclickable);
        mLandMoreBtn = findViewById(WebViewResID.land_more);
        mLandMoreBtn.setOnClickListener(this);
        ((View) mLandMoreBtn.getParent()).setVisibility(mShareEnable ? View.VISIBLE : View.GONE);
        mReturnAppBtn = findViewById(WebViewResID.return_app);
        mReturnAppBtn.setOnClickListener(this);

        mOpenBrowserBtn = (ImageButton) findViewById(WebViewResID.openByBrowser);
        mOpenBrowserBtn.setOnClickListener(this);
        mMoreBtn = (ImageButton) findViewById(WebViewResID.more);
        mMoreBtn.setOnClickListener(this);
        mMoreBtn.setVisibility(mShareEnable ? View.VISIBLE : View.GONE);

        //initialize share dialog
        int shareDialogID = ResourceUtil.getLayoutId(this, RES_SHARE_DIALOG);
        // The share menu is optional. If the dialog layout does not resolve, mShareAnimMenu and
        // mShareRecyclerView stay null and the more buttons do nothing.
        if (0 != shareDialogID) {
            mShareAnimMenu = new ShareAnimMenu(this, shareDialogID);
            int cancelId = ResourceUtil.getId(this, ID_SHARE_CANCEL);
            Button shareCancel = (Button) mShareAnimMenu.findViewById(cancelId);

            if (null != shareCancel) {
                shareCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mShareAnimMenu.dismiss(null);
                    }
                });

                // The cancel button may get a custom typeface that ResourceUtil looks up under the
                // same name as the button ID.
                Typeface tf = ResourceUtil.getTypeface(this, ID_SHARE_CANCEL);
                if (null != tf) {
                    shareCancel.setTypeface(tf);
                }
            }
            int shareLayoutID = ResourceUtil.getId(this, ID_SHARE_RECYCLEVIEW);
            mShareRecyclerView = (RecyclerView) mShareAnimMenu.findViewById(shareLayoutID);
        }

        //Loading Animation Color
        if (!isCloseLoading && (loadingColor != null && loadingColor.length() > 0)) {
            //initialize loading dialog
            LoadingView loadingView = new LoadingView(MSDKPlatform.getActivityCur(), loadingColor);
            // The loading view is attached inside mParentLayout and starts at once. It is
            // cancelled when a page finishes, on any JS prompt and on the closeLoadingView method,
            // and destroyed in onDestroy.
            loadingView.addViewToGroup(mParentLayout);
            LoadingView.start();
        } else {
            MSDKLog.d(INFO_FLAG, "no set loading background hex color");
        }

    }

    public void setFullScreen(boolean isFullScreen) {

        // FLAG_FULLSCREEN is toggled only where WebViewCommonUtil reports support, but both bars
        // are hidden or shown either way. Leaving fullscreen runs checkToolbarStatus again, so
        // landscape hides the title bar.
        if (isFullScreen) {
            if (WebViewCommonUtil.isSystemFullScreenSupport(this)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            mTitleBar.setVisibility(View.GONE);
            mToolBar.setVisibility(View.GONE);
        } else {
            if (WebViewCommonUtil.isSystemFullScreenSupport(this)) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            mTitleBar.setVisibility(View.VISIBLE);
            mToolBar.setVisibility(View.VISIBLE);
            checkToolbarStatus();
        }

        // The flag is stored last. When leaving fullscreen, checkToolbarStatus still sees the old
        // true value and skips showing the title bar, which the earlier line has already made
        // visible.
        this.isFullScreen = isFullScreen;
    }

    private void checkToolbarStatus() {
        // In landscape, the title bar is hidden and the landscape more button shows if sharing is
        // enabled. In portrait, the title bar shows unless in fullscreen, and the landscape more
        // button is hidden.
        if (2 == mWebViewOrientation) {
            mTitleBar.setVisibility(View.GONE);
            ((View) mLandMoreBtn.getParent()).setVisibility(mShareEnable ? View.VISIBLE : View.GONE);
        } else {
            if (!isFullScreen) {
                mTitleBar.setVisibility(View.VISIBLE);
            }
            ((View) mLandMoreBtn.getParent()).setVisibility(View.GONE);
        }

        // Margins are reset to zero to undo any offset left by the hide animators, which slide the
        // bars by negative margins. Colors and alphas are reapplied from the intent values.
        ViewGroup.MarginLayoutParams mlpTitleBar = (ViewGroup.MarginLayoutParams) mTitleBar.getLayoutParams();
        mlpTitleBar.topMargin = 0;
        mTitleBar.setLayoutParams(mlpTitleBar);
        mTitleBar.setBackgroundColor(WebViewManager.parseColor(titleBarColor, WebViewManager.TITLE_BAR_BACKGROUND_COLOR_DEFAULT));
        mTitleBar.setAlpha(titleBarAlpha);
        ViewGroup.MarginLayoutParams mlpToolBar = (ViewGroup.MarginLayoutParams) mToolBar.getLayoutParams();
        mlpToolBar.bottomMargin = 0;
        mToolBar.setLayoutParams(mlpToolBar);
        mToolBar.setBackgroundColor(WebViewManager.parseColor(toolBarColor, WebViewManager.TOOL_BAR_BACKGROUND_COLOR_DEFAULT));
        mToolBar.setAlpha(toolBarAlpha);
    }

    private void checkBackForwardBtnState() {
        //front
        if (mWebView.canGoForward()) {
            mForwardBtn.setVisibility(View.VISIBLE);
            mForwardUnclickableBtn.setVisibility(View.GONE);
        } else {
            mForwardBtn.setVisibility(View.GONE);
            mForwardUnclickableBtn.setVisibility(View.VISIBLE);
        }

        //back
        if (mWebView.canGoBack()) {
            mBackBtn.setVisibility(View.VISIBLE);
            mBackUnclickableBtn.setVisibility(View.GONE);
        } else {
            mBackBtn.setVisibility(View.GONE);
            mBackUnclickableBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when a page finishes and when progress reaches 100. It swaps the stop button back to
     * refresh once loading ends.
     */
    private void refreshUIAfterStop(){
    	//either mStop or mRefresh is displayed.
        if (mStopBtn.getVisibility() != View.GONE) {
            mStopBtn.setVisibility(View.GONE);
        }
        
        if (mRefreshBtn.getVisibility() != View.VISIBLE) {
        	mRefreshBtn.setVisibility(View.VISIBLE);
        }
    }
    
    private void refreshUIAfterStartLoading(){
    	//either mStop or mRefresh is displayed.
    	if (mStopBtn.getVisibility() != View.VISIBLE) {
            mStopBtn.setVisibility(View.VISIBLE);
        }
        
        if (mRefreshBtn.getVisibility() != View.GONE) {
        	mRefreshBtn.setVisibility(View.GONE);
        }
    }
    
    private void initAnimation() {
        // Fling distances must go past these pixel limits to count as a horizontal or vertical
        // gesture.
        mFlingLimitX = getResources().getDimensionPixelSize(WebViewResID.dimen_fling_limit_x);
        mFlingLimitY = getResources().getDimensionPixelSize(WebViewResID.dimen_fling_limit_y);
        // Property animators need API 11, so older systems use view animations from resources.
        // Only the toolbar animations get listeners; they change bar visibility at the start of a
        // hide and at the end of a show.
        if (Build.VERSION.SDK_INT < 11) {
            mAnimationToolbarHide = AnimationUtils.loadAnimation(this, WebViewResID.anim_toolbar_hide);
            mAnimationToolbarHide.setAnimationListener(new WebViewAnimListener(WebViewAnimListener.STATE_HIDE));

            mAnimationToolbarShow = AnimationUtils.loadAnimation(this, WebViewResID.anim_toolbar_show);
            mAnimationToolbarShow.setAnimationListener(new WebViewAnimListener(WebViewAnimListener.STATE_SHOW));

            mAnimationTitlebarHide = AnimationUtils.loadAnimation(this, WebViewResID.anim_titlebar_hide);
            mAnimationTitlebarShow = AnimationUtils.loadAnimation(this, WebViewResID.anim_titlebar_show);
        } else {
            // A hide animator moves a bar's margin from 0 to -mBarHeight, sliding it out of view,
            // and a show animator runs the reverse. With a 48 px bar, hiding runs the title bar's
            // topMargin from 0 to -48. The toolbar uses the same height on its bottomMargin.
            mBarHeight = getResources().getDimensionPixelSize(WebViewResID.dimen_titlebar_height);
            mTitleBarHide = ValueAnimator.ofInt(0, -mBarHeight);
            mTitleBarHide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // Each listener captures the bar's LayoutParams once, when it is created. It
                // changes that same object and sets it again on the bar to trigger a new layout.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mTitleBar.getLayoutParams();

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    lp.topMargin = (Integer) valueAnimator.getAnimatedValue();
                    mTitleBar.setLayoutParams(lp);
                }
            });
            mTitleBarHide.setInterpolator(new AccelerateInterpolator());
            // 120 ms is only the initial duration. setAnimationDuration replaces it on every
            // vertical fling with a value derived from the fling speed.
            int durationTime = 120;
            mTitleBarHide.setDuration(durationTime);
            mTitleBarShow = ValueAnimator.ofInt(-mBarHeight, 0);
            mTitleBarShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mTitleBar.getLayoutParams();

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int height = (Integer) valueAnimator.getAnimatedValue();
                    lp.topMargin = height;
                    mTitleBar.setLayoutParams(lp);
                }
            });
            mTitleBarShow.setInterpolator(new DecelerateInterpolator());
            mTitleBarShow.setDuration(durationTime);

            mToolBarHide = ValueAnimator.ofInt(0, -mBarHeight);
            mToolBarHide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mToolBar.getLayoutParams();

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    int toolValue = (Integer) valueAnimator.getAnimatedValue();
                    lp.bottomMargin = toolValue;
                    mToolBar.setLayoutParams(lp);
                }
            });
            mToolBarHide.setInterpolator(new AccelerateInterpolator());
            mToolBarHide.setDuration(durationTime);

            mToolBarShow = ValueAnimator.ofInt(-mBarHeight, 0);
            mToolBarShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mToolBar.getLayoutParams();

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int toolValue = (Integer) valueAnimator.getAnimatedValue();
                    lp.bottomMargin = toolValue;
                    mToolBar.setLayoutParams(lp);
                }
            });
            mToolBarShow.setInterpolator(new DecelerateInterpolator());
            mToolBarShow.setDuration(durationTime);

            int colorOpaque = getResources().getColor(WebViewResID.color_toolbar_visible);
            int colorTransparent = getResources().getColor(WebViewResID.color_toolbar_invisible);
            // The toolbar background fades between the two color resources through ColorEvaluator,
            // which interpolates each ARGB channel.
            mColorHide = ValueAnimator.ofObject(new ColorEvaluator(), colorOpaque, colorTransparent);
            mColorHide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int color = (Integer) animation.getAnimatedValue();
                    mToolBar.setBackgroundColor(color);
                }
            });
            mColorHide.setDuration(durationTime);
            mColorShow = ValueAnimator.ofObject(new ColorEvaluator(), colorTransparent, colorOpaque);
            mColorShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int color = (Integer) animation.getAnimatedValue();
                    mToolBar.setBackgroundColor(color);
                }
            });
            mColorShow.setDuration(durationTime);
        }
    }

    /**
     * The value is passed straight to ValueAnimator.setDuration, which counts milliseconds.
     * onFling calls this only on the API 11+ path, where these six animators exist.
     */
    private void setAnimationDuration(int second){
    	int durationTime = second;
        mTitleBarHide.setDuration(durationTime);
        mTitleBarShow.setDuration(durationTime);
        mToolBarHide.setDuration(durationTime);
        mToolBarShow.setDuration(durationTime);
        mColorHide.setDuration(durationTime);
        mColorShow.setDuration(durationTime);
    }

    private void initShareLayoutData() {
        // Each call builds a new horizontal adapter from ShareManager's list for mShareChannel. A
        // click first dismisses the menu, and the share runs in the dismiss callback, after the
        // menu has closed.
        if (mShareRecyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mShareRecyclerView.setLayoutManager(layoutManager);
            mShareDataList = ShareManager.getShareListData(this, mShareChannel);
            final ShareAdapter shareAdapter = new ShareAdapter(this);
            shareAdapter.setShareData(mShareDataList);

            shareAdapter.setOnItemClickListener(new ShareAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, final int position) {
                    if (mShareAnimMenu != null) {
                        mShareAnimMenu.dismiss(new ShareAnimMenu.IDismissListener() {
                            @Override
                            public void onDismiss() {
                                handleShareEvent(position);
                            }
                        });
                    }
                }
            });
            mShareRecyclerView.setAdapter(shareAdapter);
        }
    }

    private void handleShareEvent(int which) {
        //处理分享事件
        if (null == mShareDataList || mShareDataList.size() == 0) {
            MSDKLog.e(ERROR_FLAG, "handleShareEvent mShareDataList null/size = 0!");
            return;
        }

        // which is the adapter position from initShareLayoutData, so it indexes the list that call
        // built.
        ShareAdapter.ItemData data = mShareDataList.get(which);
        int msgType = 0;
        String channel = "";
        // Each channel string picks a message type and the channel name sent to the game. Two
        // strings can share one sent name and differ only in type, 103 versus 102. "Browser" opens
        // the page outside the app and returns. Unknown strings leave type 0 and are only logged.
        switch (data.channel) {
            case "WeChat":
                msgType = 103;
                channel = "WeChat";
                break;
            case "Moment":
                msgType = 102;
                channel = "WeChat";
                break;
            case "QQ":
                msgType = 103;
                channel = "QQ";
                break;
            case "Qzone":
                msgType = 102;
                channel = "QQ";
                break;
            case "Browser": {
                ShareManager.shareToBrowser(getApplicationContext(), mWebView.getUrl());
                return;
            }
            case "Facebook":
                msgType = 102;
                channel = "Facebook";
                break;
            default:
                break;
        }

        if (msgType != 0 && IT.isNonEmpty(channel)) {
            JSONObject params = new JSONObject();
            try {
                params.put("channel", channel);
                params.put("title", mWebView.getTitle());
                String currentUrl = mWebView.getUrl();
                //不允许分享FILE URL
                if (null!= currentUrl && currentUrl.startsWith("file://")) {
                    MSDKLog.e(ERROR_FLAG,"not allow to share illegal URL begins with \"file://\"");
                    return;
                }
                params.put("link", currentUrl);
                // from_key is 2 for shares started from this menu, while MsgHandler sets 1 on
                // shares the page requests. thumbPath is a capture of the WebView taken at this
                // moment.
                params.put("type", FRIEND_REQ_LINK);
                params.put("thumbPath", getWebViewImagePath());
                params.put("isToastShow", true);
                params.put("from_key", 2);
                sendMessageToGame(msgType, params.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            MSDKLog.d(INFO_FLAG, "handleShareEvent data error");
        }
    }

    private String getWebViewImagePath() {
        // The WebView's drawing cache provides the thumbnail. With no bitmap, the method returns
        // no path. The saved file is marked for deletion when the process exits.
        mWebView.setDrawingCacheEnabled(true);
        Bitmap bitmap = mWebView.getDrawingCache();
        if (bitmap == null) {
            return "";
        }
        File file = IT.saveBitmapToLocal(this, bitmap, CAPTURE_LOCATION, "capture", 1);
        String path = file.getAbsolutePath();
        file.deleteOnExit();
        mWebView.setDrawingCacheEnabled(false);
        MSDKLog.d(INFO_FLAG, "the path of capture image : " + path);
        return path;
    }

    private String getCurrentUrl() {
        // 获取当前WebView 显示的页面的URL
        String ret = mWebView.getUrl();
        if (null == ret || null == mOriginalUrl) {
            MSDKLog.e(ERROR_FLAG, "getCurrentUrl = null");
        } else if (ret.replace("/", "").toLowerCase().equals(mOriginalUrl.replace("/", "").toLowerCase())) {
            MSDKLog.d(INFO_FLAG, "getCurrentUrl state:true");

        }
        return ret;
    }


    /**
     * 此方法为x5 webview专用，提供对X5内核进行一些定制配置
     *
     * @param isX5Close  是否关闭x5内核
     * @param isX5Upload 是否关闭x5内核上传
     */
    private void initX5Config(boolean isX5Close, boolean isX5Upload) {

        Context ctx = getApplicationContext();

        // canGetSubscriberId is looked up by reflection. If the class or method is missing, the
        // exception is logged and setup continues.
        try {
            Class<?> qbSdkClass = Class.forName("com.tencent.smtt.sdk.QbSdk");

            Method canGetSubscriberId = qbSdkClass.getMethod("canGetSubscriberId", boolean.class);
            canGetSubscriberId.invoke(null, false);
            MSDKLog.d(INFO_FLAG, "canGetSubscriberId  invoked");

        } catch (Exception e) {
            MSDKLog.e(ERROR_FLAG, "no class com.tencent.smtt.sdk.QbSdk canGetSubscriberId method found: " + e.getMessage());
        }

        // Only when uploads are not allowed is SET_SENDREQUEST_AND_UPLOAD=false passed to
        // QbSdk.initTbsSettings.
        if (!isX5Upload) {
            Map<String, Object> tbsMap = new HashMap<String, Object>();
            tbsMap.put("SET_SENDREQUEST_AND_UPLOAD", false);
            QbSdk.initTbsSettings(tbsMap);
        }
        // This may repeat the forceSysWebView call from handleX5Intent, since both read
        // WEBVIEW_X5_CLOSE_ANDROID from the same config.
        if (isX5Close) {
            MSDKLog.d(INFO_FLAG, "QbSdk forceSysWebView");
            QbSdk.forceSysWebView();
        }
        // Engine initialisation runs asynchronously. Both callbacks only log, so nothing waits for
        // them.
        QbSdk.initX5Environment(ctx, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                MSDKLog.d(INFO_FLAG, "Qbsdk onCoreInitFinished");
            }

            @Override
            public void onViewInitFinished(boolean b) {
                MSDKLog.d(INFO_FLAG, "Qbsdk onViewInitFinished : " + b);
            }
        });
    }

    public void callJs(final String parasJson) {

        MSDKLog.d(INFO_FLAG, "callJs parasJson : " + parasJson);

        if (mWebView == null) {
            MSDKLog.d(INFO_FLAG, "webView instance is null");
            return;
        }

        // Script is always run from the UI thread, because callJs can be reached from handleIntent
        // and other callers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder js = new StringBuilder();
                // The payload goes inside a single-quoted JS string. Backslashes are doubled first
                // and quotes escaped second; the reverse order would double the new backslashes.
                // {"a":"it's"} becomes msdkCall('{"a":"it\'s"}'). A null argument becomes the text
                // null.
                String escaped = String.valueOf(parasJson).replace("\\", "\\\\").replace("'", "\\'");
                js.append("msdkCall").append("('").append(escaped).append("')");
                // From API 19, evaluateJavascript returns the script's result to the callback,
                // which logs it. Older systems run the script as a javascript: URL and get no
                // result.
                if (Build.VERSION.SDK_INT >= 19) {
                    mWebView.evaluateJavascript(js.toString(),
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {

                                    MSDKLog.d(INFO_FLAG, "onReceiveValue = " + s);
                                }
                            });
                } else {
                    mWebView.loadUrl("javascript:" + js.toString());
                }

            }
        });
    }


    private void sendMessageToGame(int what, String parasJsonMsg) {
        MSDKLog.d(INFO_FLAG, "what = " + what + ", parasJsonMsg = " + parasJsonMsg);
        // Messages reach the game by starting WebViewIPCActivity with the type, the JSON payload,
        // the observer ID and the sequence ID as extras. The caller does not wait for a reply.
        Intent toMainServiceIntent = new Intent(this, WebViewIPCActivity.class);
        toMainServiceIntent.putExtra("ipc_webview_msg_type", what);
        toMainServiceIntent.putExtra("ipc_webview_msg", parasJsonMsg);
        toMainServiceIntent.putExtra("webview_key_observer_id", observerId);
        toMainServiceIntent.putExtra("webview_key_seq_id", seqId);
        startActivity(toMainServiceIntent);
    }

    /**
     * Handles page-level events: titles, progress, JS prompts that act as a native call channel,
     * file choosers, fullscreen custom views and permission requests.
     */
    class CustomWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(com.tencent.smtt.sdk.WebView view, String title) {
            super.onReceivedTitle(view, title);
			// The title is stored in mTitleStr. The title bar text is instead set from getTitle in
			// the page callbacks.
			WebViewActivity.this.mTitleStr =title;
        }

        @Override
        public boolean onJsAlert(com.tencent.smtt.sdk.WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(com.tencent.smtt.sdk.WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Reaching 100 percent updates the arrows and the stop/refresh buttons, the same as
            // onPageFinished.
            if (newProgress >= 100) {
                checkBackForwardBtnState();
                refreshUIAfterStop();
            }
        }

        @Override
        public boolean onJsPrompt(com.tencent.smtt.sdk.WebView view, String url, String message, String defaultValue,
                                  JsPromptResult result) {
            // Every prompt cancels the loading view, even one that is not meant for the SDK.
            LoadingView.cancel();
            MSDKLog.d(INFO_FLAG, "onJsPrompt: " + message);
            // Prompts that JsProcessor accepts become native calls. Some methods are answered here
            // and the rest go to JsProcessor.parseMessage. These prompts always resolve: with a
            // value, without one when nothing was produced, or cancelled if handling throws. Other
            // prompts fall through to the default dialog.
            if (JsProcessor.getInstance().canResolved(message)) {
            	String value = ""; //标记返回值
            	try {
            		JSONObject jsonObj = new JSONObject(message);
            		MSDKLog.d(INFO_FLAG,"MsdkMethod:"+jsonObj.has(MSDKMETHOD));
            		// Returns the stored picture as base64 directly as the prompt's result.
            		if(jsonObj.has(MSDKMETHOD) && jsonObj.getString(MSDKMETHOD).equalsIgnoreCase(WXGAMELINE_METHOD)){
            			value = getGameLinePicture();
            		}else if (jsonObj.has(MSDKMETHOD) && "isAppInstalled".equalsIgnoreCase(jsonObj.getString(MSDKMETHOD))){
            			// The installed check comes back to the page as "true" or "false".
            			value = String.valueOf(JsProcessor.isAppInstall(WebViewActivity.this, message));
            		}
            		else if (jsonObj.has(MSDKMETHOD) && "sendGetPhoneNumberRequest".equalsIgnoreCase(jsonObj.getString(MSDKMETHOD))){
            			MSDKLog.d(INFO_FLAG, "sendGetPhoneNumberRequest");
            			// The phone-number request runs asynchronously. The prompt resolves at
            			// once with no value, and the result arrives later through
            			// msdkNativeCallback. Missing fields default to an empty URL and zeros.
            			String urlStr = jsonObj.optString("open_url","");
            			int port = jsonObj.optInt("port", 0);
            			int carrier = jsonObj.optInt("carrier", 0);
            			int provider = jsonObj.optInt("Provider", 0);
            			sendGetPhoneNumberRequest(urlStr, port, carrier, provider);
                    } else if (jsonObj.has(MSDKMETHOD) && "accountTicket".equalsIgnoreCase(jsonObj.getString(MSDKMETHOD))) {
                        // The whole prompt JSON is forwarded to the game as message 111.
                        sendMessageToGame(111, jsonObj.toString());
                    } else if (jsonObj.has(MSDKMETHOD) && "closeLoadingView".equalsIgnoreCase(jsonObj.getString(MSDKMETHOD))) {
                        LoadingView.cancel();
                    } else {
								/**
								 * 处理特殊方法逻辑
								 */
								if(jsonObj.has(MSDKMETHOD) && "OnWebRealNameAuthNotify".equalsIgnoreCase(jsonObj.getString(MSDKMETHOD))){
									MSDKLog.d(INFO_FLAG, "normal real name auth notify");
									// Setting this flag stops onDestroy from sending its own
									// result, because the page has already reported one.
									isRealNameAuthNotify = true;
								}
								JsProcessor.getInstance().parseMessage(message);
                    }
            		// Methods that produce no value confirm without one.
            		if (value.isEmpty()) {
						result.confirm();
					}else {
						result.confirm(value);
					}
					
				} catch (Exception e) {
					MSDKLog.e(ERROR_FLAG, "parse jsonMessage error : " + e.getMessage());
					result.cancel();
				}
                return true;
            } else {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        }

        @Override
        public boolean onShowFileChooser(com.tencent.smtt.sdk.WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {

            MSDKLog.d(INFO_FLAG, "onShowFileChooser");
            // A pending earlier callback is answered with null before it is replaced, so no
            // earlier request is left unanswered.
            if (uploadFileArray != null) {
                uploadFileArray.onReceiveValue(null);
            }
            uploadFileArray = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any file type may be picked, through a system chooser titled from
            // str_upload_file_title.
            intent.setType("*/*");
            try {
                startActivityForResult(Intent.createChooser(intent,getResources().getString(WebViewResID.str_upload_file_title)), REQUESTCODE_FILECHOOSER);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
            // Returning true means this activity owns the callback and must answer it, which
            // onActivityResult does.
            return true;
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadFileCallback, String acceptType,
                                    String capture) {
            // Older single-file path with the same flow; the answer comes back through uploadFile.
            MSDKLog.d(INFO_FLAG, "openFileChooser " + acceptType + " " + capture);
            if (uploadFile != null) {
                uploadFile.onReceiveValue(null);
            }
            uploadFile = uploadFileCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            try {
                startActivityForResult(Intent.createChooser(intent,getResources().getString(WebViewResID.str_upload_file_title)), REQUESTCODE_FILECHOOSER);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
            MSDKLog.d(INFO_FLAG, "onShowCustomView");
            // A second request while one view is showing hides the current view and ignores the
            // new one.
            if (mCustomView != null) {
                onHideCustomView();
                return;
            }

            mCustomView = view;
            // The current UI visibility and requested orientation are saved before the custom view
            // changes them, so onHideCustomView can restore both.
            mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            mOriginalOrientation = getRequestedOrientation();

            view.setBackgroundColor(0xFF000000);

            mCustomViewCallback = callback;

            ViewGroup decor = (ViewGroup) getWindow().getDecorView();
            // The custom view is added to the decor view at full size, so it covers the whole
            // window, bars included.
            decor.addView(mCustomView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Applies a fixed combination of system UI visibility flags. onHideCustomView puts
            // back the saved value.
            getWindow().getDecorView().setSystemUiVisibility(3846);

        }

        @Override
        public void onHideCustomView() {
            MSDKLog.d(INFO_FLAG, "onHideCustomView");
            // Undoes onShowCustomView: it detaches the view, restores the UI flags and
            // orientation, then tells the engine through the saved callback. onClick's back button
            // also reaches this method.
            ViewGroup decor = (ViewGroup) getWindow().getDecorView();
            decor.removeView(mCustomView);

            mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
            setRequestedOrientation(mOriginalOrientation);
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Below API 21 the request is neither granted nor denied. The dialog cannot be
            // cancelled, so the player must choose.
            if (Build.VERSION.SDK_INT >= 21){
                // The page gets the camera or microphone only when the player allows its origin.
                new AlertDialog.Builder(WebViewActivity.this)
                        .setMessage(request.getOrigin() + "\n" + TextUtils.join("\n", request.getResources()))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Grants every resource the page asked for at once.
                                request.grant(request.getResources());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                request.deny();
                            }
                        })
                        .show();
            }
        }
    }


    class WebViewGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Short pages keep their bars. While the bars are visible and the scaled content
            // height is under the view height plus 60 px, flings are ignored. For example, 900 px
            // of content in an 880 px view gives 900 < 940, so the bars stay.
            int contentHeight = (int) (mWebView.getContentHeight() * mWebView.getScale());
            if (mIsShow && (contentHeight < (mWebView.getHeight() + 60))) {
                MSDKLog.d(INFO_FLAG, "contentHeight : " + contentHeight + "WebViewHeight" + (mWebView.getHeight() + 60));
                return false;
            }
            // A horizontal move beyond mFlingLimitX wins over any vertical move, and the gesture
            // does nothing.
            if (e1.getX() - e2.getX() > mFlingLimitX || e2.getX() - e1.getX() > mFlingLimitX) {
                // horizontal fling: ignored
            } else if (e1.getY() - e2.getY() > mFlingLimitY) {  //hide
                if (!mIsShow) {  //already hide
                    return false;
                }
                mIsShow = false;
                try {
                    if (Build.VERSION.SDK_INT >= 11) {
                        // Duration is the bar height divided by speed. Upward flings have a
                        // negative velocityY, hence the sign flip. A 48 px bar with velocityY
                        // -4000 gives 48*1000*5/4000 = 60 ms.
                        int duration = (int) (mBarHeight * 1000 * 5 / -velocityY);
                        setAnimationDuration(duration);
                        // The title bar hides only when titlebarHideable is set. The toolbar uses
                        // the flag for the current orientation and fades its color along with the
                        // slide.
                        if (titlebarHideable) {
                            mTitleBarHide.start();
                        }
                        if (2 == mWebViewOrientation) {
                            if (toolbarLandscapeHideable) {
                                mToolBarHide.start();
                                mColorHide.start();
                            }
                        } else {
                            if (toolbarPortraitHideable) {
                                mToolBarHide.start();
                                mColorHide.start();
                            }
                        }
                    } else {
                        if (titlebarHideable) {
                            mTitleBar.startAnimation(mAnimationTitlebarHide);
                        }
                        if (2 == mWebViewOrientation) {
                            if (toolbarLandscapeHideable) {
                                mToolBar.startAnimation(mAnimationToolbarHide);
                            }
                        } else {
                            if (toolbarPortraitHideable) {
                                mToolBar.startAnimation(mAnimationToolbarHide);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (e2.getY() - e1.getY() > mFlingLimitY) {  //show
                if (mIsShow) {    //already show
                    return false;
                }
                mIsShow = true;
                try {
                    if (Build.VERSION.SDK_INT >= 11) {
                        // A downward fling has a positive velocityY. A 48 px bar at 2000 px/s
                        // gives 240000/2000 = 120 ms.
                        int duration = (int) (mBarHeight * 1000 * 5 / velocityY);
                        setAnimationDuration(duration);
                        if (titlebarHideable) {
                            mTitleBarShow.start();
                        }
                        if (2 == mWebViewOrientation) {
                            if (toolbarLandscapeHideable) {
                                mToolBarShow.start();
                                mColorShow.start();
                            }
                        } else {
                            if (toolbarPortraitHideable) {
                                mToolBarShow.start();
                                mColorShow.start();
                            }
                        }
                    } else {
                        if (titlebarHideable) {
                            mTitleBar.startAnimation(mAnimationTitlebarShow);
                        }
                        if (2 == mWebViewOrientation) {
                            if (toolbarLandscapeHideable) {
                                mToolBar.startAnimation(mAnimationToolbarShow);
                            }
                        } else {
                            if (toolbarPortraitHideable) {
                                mToolBar.startAnimation(mAnimationToolbarShow);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Always returns false, so the detector never marks a fling as consumed.
            return false;
        }
    }

    /**
     * Used only on the pre-API-11 path, attached to the toolbar animations. A hide removes the
     * bars as it starts and a show restores them when it ends. In landscape the title bar is left
     * untouched.
     */
    class WebViewAnimListener implements Animation.AnimationListener {
        private int state;
        private final static int STATE_SHOW = 1;
        private final static int STATE_HIDE = 2;

        WebViewAnimListener(int state) {
            this.state = state;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (state == STATE_HIDE) { //start hide
                mToolBar.setVisibility(View.GONE);
                if (2 != mWebViewOrientation) {
                    mTitleBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (state == STATE_SHOW) { //end show
                if (mToolBar.getVisibility() == View.GONE) {
                    mToolBar.setVisibility(View.VISIBLE);
                }
                if (2 != mWebViewOrientation) {
                    if (mTitleBar.getVisibility() == View.GONE) {
                        mTitleBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Interpolates each ARGB channel separately. Alpha uses an unsigned shift so an 0xFF alpha is
     * not sign-extended. At fraction 0.5 between 0xFF000000 and 0x00000000, alpha is 255-127.5
     * cast to 127.
     */
    static class ColorEvaluator implements TypeEvaluator<Integer> {
        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            int startInt = startValue;
            int startA = (startInt >>> 24);
            int startR = (startInt & 0xff0000) >> 16;
            int startG = (startInt & 0xff00) >> 8;
            int startB = (startInt & 0xff);

            int endInt = endValue;
            int endA = (endInt >>> 24);
            int endR = (endInt & 0xff0000) >> 16;
            int endG = (endInt & 0xff00) >> 8;
            int endB = (endInt & 0xff);

            int currentA = getCurrentColor(startA, endA, fraction);
            int currentR = getCurrentColor(startR, endR, fraction);
            int currentG = getCurrentColor(startG, endG, fraction);
            int currentB = getCurrentColor(startB, endB, fraction);
            return (currentA << 24) + (currentR << 16) + (currentG << 8) + currentB;
        }

        /**
         * Both branches compute start + (end - start) * fraction; the split only keeps the
         * subtraction positive. The int cast truncates, so 127.5 becomes 127.
         */
        private int getCurrentColor(int colorStart, int colorEnd, float fraction) {
            int currentColor = 0;
            if (colorStart < colorEnd) {
                currentColor = (int) (colorStart + ((colorEnd - colorStart) * fraction));
            } else {
                currentColor = (int) (colorStart - ((colorStart - colorEnd) * fraction));
            }
            return currentColor;
        }
    }

    /**
     * Both fields are read and reset in onDestroy. openType is -1 when the config had no
     * action_modal, and isRealNameAuthNotify becomes true once the page has reported.
     */
    private boolean isRealNameAuthNotify;
    private int openType = -1;
    private static final String ACTION_MODAL = "action_modal";

    private static final String INFO_FLAG = "";
    private static final String ERROR_FLAG = "";
    private static final String RES_SHARE_DIALOG = "msdk_webview_share_dlg";
    private static final String ID_SHARE_CANCEL = "share_cancel";
    private static final String ID_SHARE_RECYCLEVIEW = "share_recyclerView";
    private final String CONFIG_KEY_X5_UPLOAD_ANDROID = "WEBVIEW_X5_UPLOAD_ANDROID";

    private void sendGetPhoneNumberRequest(String urlStr,int socketFactoryFlag, int carrier, int provider) {
    	// 请求通过移动数据网络发出
    	MSDKLog.d(INFO_FLAG, "Send get phone number request urlStr:" + urlStr+", port:"+socketFactoryFlag+", carrier:"+carrier+", provider:"+provider);
    	// NetworkRequest needs API 21, so older systems report flag -1 to the page at once.
    	if (Build.VERSION.SDK_INT < 21) {
    		MSDKLog.d(INFO_FLAG,"System version smaller than 5.0!");
    		getPhoneNumberRequestResultCallbackToH5(-1, "System version smaller than 5.0!", carrier, provider);
    	}else {
			try {
				// The request asks for a cellular transport with internet capability. When such a
				// network is available, onAvailable runs the GET bound to it through Http.doGet,
				// even if another network is the default.
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
				
				builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
				NetworkRequest request = builder.build();
				
				ConnectivityManager.NetworkCallback callBack = new ConnectivityManager.NetworkCallback() {
					@Override
					public void onAvailable(Network network) {
						super.onAvailable(network);
						// This runs on the connectivity callback thread, not the UI thread. The
						// callback unregisters itself after the first network, so one request
						// leads to one GET. Result flags: 0 for success, -1 for an old system, -2
						// for an empty response, -3 for an exception while setting up.
						String result = Http.doGet(urlStr, network);
						((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(this);
						MSDKLog.d(INFO_FLAG, "Get result:" + result);
						if (IT.isEmpty(result)) {
							getPhoneNumberRequestResultCallbackToH5(-2, "Response empty!", carrier, provider);
							return;
						} else {
							// 302 响应时按 Location 重定向
							if (needToRedirect(result)) {
								// 需要重定向
								MSDKLog.d(INFO_FLAG, "Need to redirect");
								// A redirect sends a new request to the Location URL with 0 in
								// place of the incoming port value, keeping carrier and provider.
								String redirectUrl = getRedirectUrl(result);
								MSDKLog.d(INFO_FLAG, "Resend request to redirect url:" + redirectUrl);
								sendGetPhoneNumberRequest(redirectUrl,0,carrier, provider);
							} else {
								getPhoneNumberRequestResultCallbackToH5(0, result, carrier, provider);
							}
						}

					}
				};
				ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				// The callback is registered here. The page hears nothing until onAvailable runs
				// or setup throws.
				connectivityManager.requestNetwork(request, callBack);
			} catch (Exception e) {
				e.printStackTrace();
				getPhoneNumberRequestResultCallbackToH5(-3, "Request Exception", carrier, provider);
			}
		}
	}

	private boolean needToRedirect(String result) {
		boolean needToRedirect = false;
		String redirectFlag = "302";
		// Only the first CRLF-separated line is checked. It must start with HTTP or http and
		// contain "302" anywhere: "HTTP/1.1 302 Found" gives true, "HTTP/1.1 200 OK" gives false.
		String[] resultArr = result.split("\r\n");
		if (resultArr.length > 0) {
			String firstLine = resultArr[0];
			if (firstLine.startsWith("HTTP") || firstLine.startsWith("http")) {
				if (firstLine.contains(redirectFlag)) {
					needToRedirect = true;
				}
			}
		}
		return needToRedirect;
	}

	private String getRedirectUrl(String result) {
		String redirectUrl = "";
		String redirectFlag = "Location:";
		String[] resultArr = result.split("\r\n");
		for (int i = 0; i < resultArr.length; i++) {
			String line = resultArr[i];
			if (line.contains(redirectFlag)) {
				line = line.replaceAll("\r", "").replaceAll("\n", "").replaceAll(" ", "");
				int index = line.indexOf(redirectFlag);
				redirectUrl = line.substring(index + redirectFlag.length());
				break;
			}
		}
		MSDKLog.d(INFO_FLAG, "Got redirect url:" + redirectUrl);
		return redirectUrl;
	}

	/**
	 * 将http请求结果回调给前端H5
	 */
	private void getPhoneNumberRequestResultCallbackToH5(final int flag, final String data, final int carrier, final int provider) {
		// The work is posted to the main looper because callers include the network callback
		// thread, and the WebView must be driven from the UI thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				String resultStr = "";
				String method = "sendGetPhoneNumberRequestResult";
				JSONObject result = new JSONObject();
				try {
					result.put(MSDKMETHOD, method);
					result.put("flag", flag);
					result.put("carrier", carrier);
					result.put("Provider", provider);
					// On flag 0 the response body is parsed and nested as a JSON object. For other
					// flags, data is the plain message text.
					if (flag == 0) {
						// 请求成功
						JSONObject dataJson = new JSONObject(data);
						result.put("data", dataJson);
					} else {
						result.put("data", data);
					}
					resultStr = result.toString();
					MSDKLog.d(INFO_FLAG, "resultStr:" + resultStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				MSDKLog.d(INFO_FLAG,"Result back to H5:" + resultStr);
				if (mWebView != null) {
					// 转义后放入JS单引号字符串
					String escaped = resultStr.replace("\\", "\\\\").replace("'", "\\'");
					// Uses the same escaping as callJs, then inserts the result into
					// msdkNativeCallback('...'). The text is a format argument, so any % signs in
					// it are not treated as format codes.
					String callUrl = String.format("javascript:msdkNativeCallback('%s')", escaped);
					
					mWebView.loadUrl(callUrl);
					MSDKLog.d(INFO_FLAG, "Result back to H5 done");
				}
			}
		});
	}

    /**
     * Runs on mHandlerThread and dispatches on the message code. Handlers that touch views or
     * finish the activity post to the UI thread; the others start activities or network requests
     * directly.
     */
    class MsgHandler extends Handler {
        public MsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MSDKLog.d(INFO_FLAG, "handleMessage, msg = " + msg.what);

            if (mWebView == null) {
                MSDKLog.e(ERROR_FLAG, "mWebView is null, please check!");
                return;
            }

            Bundle data = msg.getData();
            String jsonData = "";

            switch (msg.what) {
                // Message 100 closes the web screen.
                case 100: {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                    break;
                }
                case 104: {
                    data = msg.getData();
                    // Message 104 toggles fullscreen. A missing isFullScreen key reads as false.
                    final boolean isFullScreen = (data == null) ? false : data.getBoolean("isFullScreen");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setFullScreen(isFullScreen);
                        }
                    });
                    break;
                }
                case 101:
                case 102:
                // Codes 101 to 103 get isToastShow and from_key 1 added and are forwarded with the
                // same code. JSON that does not parse is forwarded unchanged.
                case 103: {
                    data = msg.getData();
                    jsonData = "";
                    if (data != null) {
                        jsonData = data.getString("jsonData");
                    }
                    JSONObject tp = null;
                    try {
                        tp = new JSONObject(jsonData);
                        tp.put("isToastShow", true);
                        tp.put("from_key", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    sendMessageToGame(msg.what, tp != null ? tp.toString() : jsonData);
                    break;
                }

                case 105: {
                    data = msg.getData();
                    jsonData = "";
                    if (data != null) {
                        jsonData = data.getString("jsonData");
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Message 105 opens the "url" field of the JSON in any app that can browse it.
                    intent.setData(Uri.parse(IT.getJsonString(jsonData, "url", "")));

                    startActivity(intent);
                    break;
                }
                case 106:
                case 112: {
                    // Messages 106 and 112 forward the bundle's jsonData to the game unchanged.
                    String msgContent = "";
                    if (data != null) {
                        msgContent = data.getString("jsonData");
                    } else {
                        msgContent = jsonData;
                    }
                    sendMessageToGame(msg.what, msgContent);
                    break;
                }
                case 107: {
                    data = msg.getData();
                    // Message 107 passes the value straight to setRequestedOrientation. A missing
                    // value defaults to 0, which is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE.
                    int orientation = 0;
                    if (data != null) {
                        orientation = data.getInt("screenOrientation", 0);
                    }
                    final int so = orientation;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(so);
                        }
                    });
                    break;
                }
                case 108: {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebView.canGoBack()) {
                                MSDKLog.d(INFO_FLAG, "Webview do go back");
                                mWebView.goBack();
                            } else {
                                MSDKLog.d(INFO_FLAG, "Webview can't go back");
                            }
                        }

                    });
                    break;
                }

                case 109: {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebView.canGoForward()) {
                                MSDKLog.d(INFO_FLAG, "Webview do go forward");
                                mWebView.goForward();
                            } else {
                                MSDKLog.d(INFO_FLAG, "Webview can't go forward");
                            }
                        }
                    });
                    break;
                }

                case 110: {
                    data = msg.getData();
                    jsonData = "";
                    if (data != null) {
                        jsonData = data.getString("jsonData");
                    }
                    // parse params
                    try {
                        // Message 110 starts the same phone-number request as the prompt path. On
                        // a parse error it still starts a request with an empty URL and zero
                        // values.
                        JSONObject params = new JSONObject(jsonData);
                        MSDKLog.d("", "sendGetPhoneNumberRequest");
                        String urlStr = params.optString("open_url","");
            			int port = params.optInt("port", 0);
            			int carrier = params.optInt("carrier", 0);
            			int provider = params.optInt("Provider", 0);
            			sendGetPhoneNumberRequest(urlStr, port, carrier, provider);
					} catch (Exception e) {
						MSDKLog.e(ERROR_FLAG, "SendGetPhoneNumberRequest failed: " + e.getMessage());
						sendGetPhoneNumberRequest("", 0,0,0);
					}
                    break;
                }
                default: {
                    break;
                }
            }

        }
    }
    
    /** 
     * 返回键可通过配置禁用
     */
    @Override
    public void onBackPressed() {
        // When back is not disabled, the default behaviour finishes the activity. Page history is
        // handled by the toolbar back button, not the back key.
        if (isBackDisable) {
            MSDKLog.d(INFO_FLAG, "onBackPressed disable");
        } else {
            super.onBackPressed();
        }

    }

    /**
     * 保存图片到相册
     *
     * @param urlStr
     */
    private void savePhotoFromUrl(final String urlStr) {
        MSDKLog.d(INFO_FLAG, "Save photo from urlStr:" + urlStr);
        final String toSaveUrlStr = urlStr;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        String savePhoto = "", sure = "", cancel = "";
        String str_save_photo = "msdk_webview_save_photo";
        String str_sure = "msdk_webview_sure";
        String str_cancel = "msdk_webview_cancel";
        int resId;
        // Dialog texts come from string resources looked up by name, with English fallbacks when a
        // resource ID is 0.
        resId = ResourceUtil.getStringId(this, str_save_photo);
        if (resId != 0) {
            savePhoto = getString(resId);
        } else {
            savePhoto = "Save Photo";
        }
        resId = ResourceUtil.getStringId(this, str_sure);
        if (resId != 0) {
            sure = getString(resId);
        } else {
            sure = "Sure";
        }
        resId = ResourceUtil.getStringId(this, str_cancel);
        if (resId != 0) {
            cancel = getString(resId);
        } else {
            cancel = "Cancel";
        }
        dialog.setMessage(savePhoto);
        dialog.setPositiveButton(sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                MSDKLog.d(INFO_FLAG, "Positive button clicked, start to save photo");
                // Download and save run on a new thread, because downloadPhotoFromUrl does network
                // I/O, which Android forbids on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = downloadPhotoFromUrl(toSaveUrlStr);
                        if (bitmap != null) {
                            String fileName;
                            // Data URIs get a name of 32 hex characters followed by a
                            // yyyyMMddHHmmss timestamp. Other URLs use their last path segment, so
                            // ".../img/cat.png" gives "cat.png".
                            if (toSaveUrlStr.startsWith("data:image") && toSaveUrlStr.contains(",")) {
                                Date curDate = new Date();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                fileName = UUID.randomUUID().toString().replace("-", "") + sdf.format(curDate);
                            } else {
                                //取url最后一段作为文件名
                                String[] str = toSaveUrlStr.split("/");
                                fileName = str[str.length - 1];
                            }
                            // The extension check is case-sensitive, so "pic" becomes "pic.jpeg"
                            // and "a.PNG" becomes "a.PNG.jpeg".
                            if (!fileName.endsWith(".jpg") && !fileName.endsWith(".jpeg") && !fileName.endsWith(".png")) {
                                fileName += ".jpeg";
                            }
                            saveToAlbum(fileName, bitmap);
                        } else {
                            MSDKLog.e(ERROR_FLAG, "Photo bitmap is null");
                        }
                    }
                }).start();

            }
        });
        dialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                MSDKLog.d(INFO_FLAG, "Negative button clicked, cancel save");
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * 下载url图片
     *
     * @param urlStr
     * @return
     */
    private Bitmap downloadPhotoFromUrl(String urlStr) {
        MSDKLog.d(INFO_FLAG, "Download photo from url:" + urlStr);
        Bitmap bitmap = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            // A data URI is decoded from the base64 text after the first comma;
            // "data:image/png;base64,AAAA" uses "AAAA". Any failure, including a URL that is not
            // HTTP, is caught and returns null.
            if (urlStr.startsWith("data:image") && urlStr.contains(",")) {
                String[] strs = urlStr.split(",");
                byte[] bytes = Base64.decode(strs[1], Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else {
                URL iconUrl = new URL(urlStr);
                URLConnection conn = iconUrl.openConnection();
                HttpURLConnection http = (HttpURLConnection) conn;
                int length = http.getContentLength();
                conn.connect();
                is = conn.getInputStream();
                // content length is -1 when the server does not send it
                bis = length > 0 ? new BufferedInputStream(is, length) : new BufferedInputStream(is);
                // decodeStream returns null for data it cannot decode, and the caller then logs
                // that the bitmap is null.
                bitmap = BitmapFactory.decodeStream(bis);
            }
            MSDKLog.d(INFO_FLAG, "Download photo success");
        } catch (Exception e) {
            e.printStackTrace();
            MSDKLog.e(ERROR_FLAG, "Download photo failed! url:" + urlStr);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * 保存到相册
     *
     * @param fileName
     * @param bitmap
     */
    private void saveToAlbum(String fileName, Bitmap bitmap) {
        MSDKLog.d(INFO_FLAG, "Save photo:" + fileName);
        // Above API 28 the image is written through MediaStore. Otherwise a file goes into a
        // folder named after the package at the root of external storage. Either way the image is
        // JPEG at quality 100, whatever the file name's extension.
        if (android.os.Build.VERSION.SDK_INT > 28) {
            //需要区分Android Q和Android P情况
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.DESCRIPTION, fileName);//Description
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);//Display_Name
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");// MIME_Type
            contentValues.put(MediaStore.Images.Media.TITLE, fileName + ".jpeg");//Title
            Uri Q_Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;//Insert into Environment
            ContentResolver contentResolver = getContentResolver();
            Uri Insert_Uri = contentResolver.insert(Q_Uri, contentValues);

            OutputStream fos = null;
            try {
                fos = getContentResolver().openOutputStream(Insert_Uri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                MSDKLog.d(INFO_FLAG, "Save photo success");
            } catch (IOException e) {
                e.printStackTrace();
                MSDKLog.e(ERROR_FLAG, "Save photo failed! fileName:" + fileName);
            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            //发送媒体扫描广播
            Intent broadcast = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            broadcast.setData(Insert_Uri);
            this.sendBroadcast(broadcast);

        } else {
            // "MSDK" is the folder name only if reading the package info throws.
            String packageName = "MSDK";
            try {
                PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                packageName = packageInfo.packageName;
            } catch (Exception e) {
                MSDKLog.e(ERROR_FLAG, e.getMessage());
            }
            File appDir = new File(Environment.getExternalStorageDirectory(), packageName);
            if (!appDir.exists()) {
                appDir.mkdir();
            }
            File file = new File(appDir, fileName);
            Uri path = Uri.fromFile(file);
            MSDKLog.d(INFO_FLAG, "Save photo to path:" + path.getPath());
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                MSDKLog.d(INFO_FLAG, "Save photo success");
                // Only the file-based branch reports through onSaveSuccess. The MediaStore branch
                // sends its own scan broadcast.
                onSaveSuccess(file);
            } catch (IOException e) {
                e.printStackTrace();
                MSDKLog.e(ERROR_FLAG, "Save photo failed! fileName:" + fileName);
            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 获取游戏线图片
     *
     * @return
     */
    private String getGameLinePicture() {
        String imgStr = "";
        // Returns wxgameline.jpg from the SDK folder as base64 for the page. A missing file or an
        // I/O error yields an empty result. The buffer is sized with available() and filled by one
        // read.
        File path = new File(fileUtils.filePathForMSDK(true));
        File file = new File(path, "wxgameline.jpg");
        if (file.exists()) {
            FileInputStream is = null;
            try {

                is = new FileInputStream(file);
                int len = is.available();
                byte[] data = new byte[len];
                is.read(data);
                is.close();
                // Base64.DEFAULT wraps its output with newline characters, and these reach the
                // page in the prompt result.
                imgStr = Base64.encodeToString(data, Base64.DEFAULT);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return imgStr;
    }

    /**
     * 删除游戏线图片
     */
    private void deleteGamelinePicture() {
        // Resolves the same path as getGameLinePicture, so the picture a page can fetch is removed
        // when the screen closes.
        File path = new File(fileUtils.filePathForMSDK(true));
        File file = new File(path, "wxgameline.jpg");
        if (file.exists()) {
            file.delete();
        }
    }

    private void onSaveSuccess(final File file) {
        // Asks the media scanner to index the saved file so it appears in the gallery. The
        // broadcast is sent from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                MSDKLog.d(INFO_FLAG, "Send broadcast done");
            }
        });
    }
}
