/*
 * Sends share and publish requests to the Kuaishou app through the Kwai open SDK, using one lazily
 * built API client held in static state. A host activity must first be stored with SetAppActivity.
 * Each request method calls ensureInit, which builds the client against that activity once, and
 * then fills a request with a session id, a transaction name, target platforms and media before
 * sending it. ShareImageToEdit turns a DCIM file into a FileProvider content URI that both
 * Kuaishou packages may read, then hands it to publishPicture, which picks a single-item or
 * multi-item request by list size. Results from the SDK are only logged.
 */
package com.tencent.ngr.Common.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig;
import com.kwai.opensdk.sdk.model.postshare.MultiMediaClip;
import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo;
import com.kwai.opensdk.sdk.model.postshare.SinglePicturePublish;
import com.kwai.opensdk.sdk.model.postshare.SingleVideoPublish;
import com.kwai.opensdk.sdk.model.socialshare.KwaiMediaMessage;
import com.kwai.opensdk.sdk.model.socialshare.KwaiWebpageObject;
import com.kwai.opensdk.sdk.model.socialshare.ShareMessage;
import com.kwai.opensdk.sdk.openapi.IKwaiAPIEventListener;
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;
import com.kwai.opensdk.sdk.openapi.KwaiOpenAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class KuaiShouAbility {
    public static final String TAG = "KuaiShouAbility";

    /**
     * Host activity used as context for client setup, package lookups, URI grants, thumbnail
     * loading and sendReq; it stays null until SetAppActivity runs, and isAppInstalled, ensureInit
     * and getFileProviderPath give up while it is null.
     */
    static Activity g_AppActivity = null;

    public static void SetAppActivity(Activity interfaceActivity) {
        g_AppActivity = interfaceActivity;
    }

    /**
     * ShareImageToEdit passes this key to publishPicture; each request method rejects an empty key
     * before doing anything else.
     */
    public static String KuaiShouAppKey = "YOUR_KUAISHOU_APP_KEY";

    private static IKwaiOpenAPI kwaiOpenAPI;
    /**
     * Set once by ensureInit and never cleared in this class, so the client built for the first
     * activity is reused by every later call.
     */
    private static boolean isInit = false;

    public static final String KUAISHOU_PACKAGE_NAME = "com.smile.gifmaker";  // 快手主应用
    public static final String KUAISHOU_LITE_PACKAGE_NAME = "com.kuaishou.nebula";  // 快手极速版

    /**
     * 确保 KwaiOpenAPI 已初始化
     */
    private static void ensureInit(String appKey) {
        // Without an activity nothing is built and isInit stays false, so a later call can still
        // initialize once an activity is set.
        if (g_AppActivity == null) {
            Log.w(TAG, "ensureInit: g_AppActivity is null, cannot initialize KuaiShou API");
            return;
        }

        if (isInit) {
            Log.d(TAG, "KuaiShouApi already init");
            return;
        }
        // The flag is raised before setup, so repeat calls return at the check above.
        isInit = true;
        Log.d(TAG, "KuaiShouApi start init");
        kwaiOpenAPI = new KwaiOpenAPI(g_AppActivity);
        // Turns off the market jump for a missing or unsupported app, starts Kuaishou with
        // new-task and clear-task flags and hides the SDK's default loading view.
        OpenSdkConfig sdkConfig = new OpenSdkConfig.Builder()
                .setGoToMargetAppNotInstall(false)
                .setGoToMargetAppVersionNotSupport(false)
                .setSetNewTaskFlag(true)
                .setSetClearTaskFlag(true)
                .setShowDefaultLoading(false)
                .build();
        
        kwaiOpenAPI.setOpenSdkConfig(sdkConfig);
        // The one listener for every request result; it only logs the code, message, transaction
        // tag and session id, so callers of the send methods get no success or failure signal
        // back.
        kwaiOpenAPI.addKwaiAPIEventListerer(new IKwaiAPIEventListener() {
            @Override
            public void onRespResult(BaseResp baseResp) {
                Log.i(TAG, "KuaiShouAbility::onRespResult errorCode = " + baseResp.errorCode
                        + " errorMsg = " + baseResp.errorMsg +
                        " transaction = " + baseResp.transaction +
                        " sessionId = " + baseResp.sessionId);
            }
        });

    }

    /**
     * 检查快手APP是否已安装
     */
    public static boolean isAppInstalled() {
        
        if (g_AppActivity == null) {
            Log.w(TAG, "isAppInstalled: g_AppActivity is null");
            return false;
        }
        
        // True if either the main or the lite package is present.
        return isAppInstalled(KuaiShouAbility.g_AppActivity, KUAISHOU_PACKAGE_NAME)
                || isAppInstalled(KuaiShouAbility.g_AppActivity, KUAISHOU_LITE_PACKAGE_NAME);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // A null or empty name gives false with no lookup; any lookup failure, including the
        // exception thrown for a package that is not installed, is caught and also gives false.
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                if (info != null) {
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "isAppInstalled: fail to getPackageInfo", e);
            }
        }
        return false;
    }


    /**
     * 分享图片到快手编辑页面
     * @param filePath 图片在 DCIM 目录下的相对路径
     * @param tagList 话题标签列表
     */
    public static void ShareImageToEdit(String filePath, ArrayList<String> tagList) {
        Log.d(TAG, "KuaiShouAbility::ShareImageToEdit " + filePath);
        if (!KuaiShouAbility.isAppInstalled()) {
            Log.d(TAG, "KuaiShouAbility::ShareImageToEdit 快手App未安装");
            // ToastText returns without showing anything if g_AppActivity is null.
            CommonsShare.ToastText(g_AppActivity, "快手App未安装");
            return;
        }
        if(filePath != null) {
            File dcimDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM );
            // The relative path is joined to the DCIM directory string with no separator added, so
            // it must start with one, e.g. "/Shots/a.jpg" gives ".../DCIM/Shots/a.jpg".
            filePath = dcimDir + filePath;
            Log.d(TAG, "KuaiShouAbility::ShareImageToEdit FilePath:" + filePath);
			String groupDir = KuaiShouAbility.getFileProviderPath(filePath);
			// An empty result means the file is missing or no activity is set; either way nothing
			// is shared.
			if(TextUtils.isEmpty(groupDir))
			{
				Log.e(TAG, "KuaiShouAbility::ShareImageToEdit file not exists:" + filePath );
				return;
			}

			Log.d(TAG, "KuaiShouAbility::ShareImageToEdit Provider FilePath:" +groupDir);
			ArrayList<String> arrayList = new ArrayList<>();
			arrayList.add(groupDir);
			// A one-item list, so publishPicture takes the single-picture branch with the content
			// URI.
			KuaiShouAbility.publishPicture(KuaiShouAbility.KuaiShouAppKey, arrayList, tagList);
        }
        else  Log.d(TAG, "无法获取图片路径 " + filePath);
    }

    /**
     * 分享网页消息到快手
     * @param webpageUrl 网页URL
     */
    public static void shareMessage(String appKey, String webpageUrl, String title, String description) {
        if (TextUtils.isEmpty(webpageUrl)) {
            Log.d(TAG, "shareMessage webpageUrl is empty");
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            Log.d(TAG, "shareMessage appKey is empty");
            return;
        }
        ensureInit(appKey);
        Log.d(TAG, "shareMessage start, web pageUrl = " + webpageUrl);

        ShareMessage.Req req = new ShareMessage.Req();
        // The session id comes from the shared client, so this needs ensureInit to have built it
        // first.
        req.sessionId = kwaiOpenAPI.getOpenAPISessionId();
        req.transaction = "sharemessage";
        // Lets the request go to either the main app or the lite app.
        req.setPlatformArray(new String[]{"kwai_app", "nebula_app"});
        req.message = new KwaiMediaMessage();
        req.message.mediaObject = new KwaiWebpageObject();
        ((KwaiWebpageObject) req.message.mediaObject).webpageUrl = webpageUrl;
        req.message.title = title;
        req.message.description = description;

        // 从资源中加载缩略图
        int resId = g_AppActivity.getResources().getIdentifier("ic_launcher", "mipmap", g_AppActivity.getPackageName());
        if (resId > 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(g_AppActivity.getResources(), resId);
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the bytes.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                req.message.thumbData = baos.toByteArray();
            }
        }

        
        kwaiOpenAPI.sendReq(req, g_AppActivity);
    }

	/**
	 * Wraps an existing file in a content URI under the authority "<package>.fileProvider", which
	 * must match a provider declared by the host app, and grants read access on it to both
	 * Kuaishou package names whichever is installed. Returns "" for an empty path, a missing file
	 * or no activity.
	 */
	public static String getFileProviderPath(String filepath) {
		if(TextUtils.isEmpty(filepath)) {
			Log.d(TAG, "KuaiShouAbility::getFileProviderPath filePath is empty");
			return "";
		}

		File file = new File(filepath);
		if(!file.exists()) {
			Log.d(TAG, "KuaiShouAbility::getFileProviderPath file is not exists");
			return "";
		}

		Context context = g_AppActivity;
		if (context != null) {
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
			context.grantUriPermission(KUAISHOU_PACKAGE_NAME, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.grantUriPermission(KUAISHOU_LITE_PACKAGE_NAME, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return uri.toString();
		}
		return "";
	}

    /**
     * More than one entry goes to clipMultiMedia as one multi-media clip; otherwise only the first
     * entry is published, so the list must hold at least one item.
     */
    public static void publishPicture(String appKey,
                                      ArrayList<String> multiMediaFiles,
                                      ArrayList<String> tags) {
        if (multiMediaFiles.size() > 1) {
            Log.d(TAG, "publishPicture call clip");
            clipMultiMedia(appKey, multiMediaFiles, tags);
        } else {
            Log.d(TAG, "publishPicture call Single");
            publishSinglePicture(appKey, multiMediaFiles.get(0), tags);
        }
    }


    /**
     * Same split as publishPicture; coverPath is used only on the single-video path and is not
     * passed on when clipping.
     */
    public static void publishVideo(String appKey,
                                    ArrayList<String> multiMediaFiles,
                                    String coverPath,
                                    ArrayList<String> tags) {
        if (multiMediaFiles.size() > 1) {
            Log.d(TAG, "publishVideo call clip");
            clipMultiMedia(appKey, multiMediaFiles, tags);
        } else {
            Log.d(TAG, "publishVideo call Single");
            publishSingleVideo(appKey, multiMediaFiles.get(0), coverPath, tags);
        }
    }


    public static void publishSinglePicture(String appKey, String singlePicturePath, ArrayList<String> tags) {
        // Both checks run before ensureInit, so a rejected call never initializes the client.
        if (TextUtils.isEmpty(singlePicturePath)) {
            Log.d(TAG, "publishPicture imagePath is empty");
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            Log.d(TAG, "publishPicture appKey is empty");
            return;
        }
        ensureInit(appKey);
        Log.d(TAG, "publishPicture start, image path = " + singlePicturePath);

        SinglePicturePublish.Req req = new SinglePicturePublish.Req();
        req.sessionId = kwaiOpenAPI.getOpenAPISessionId();
        req.transaction = "SinglePicturePublish";
        req.setPlatformArray(new String[]{"kwai_app", "nebula_app"});
        req.mediaInfo = new PostShareMediaInfo();
        ArrayList<String> multiMediaAssets = new ArrayList<>();
        multiMediaAssets.add(singlePicturePath);
        req.mediaInfo.mMultiMediaAssets = multiMediaAssets;

        // Each tag gets a leading # with no separator, e.g. ["game","fun"] becomes "#game#fun"; an
        // empty list gives "", and tags must not be null.
        StringBuilder sb = new StringBuilder();
        for (String tag : tags) {
            sb.append("#").append(tag);
        }
        req.mediaInfo.mTag = sb.toString();


        kwaiOpenAPI.sendReq(req, g_AppActivity);
        Log.d(TAG, "publishPicture end, image path = " + singlePicturePath);
    }


    public static void publishSingleVideo(String appKey, String singleVideo, String coverPath, ArrayList<String> tags) {
        if (TextUtils.isEmpty(singleVideo)) {
            Log.d(TAG, "publishSingleVideo videoPath is empty");
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            Log.d(TAG, "publishSingleVideo appKey is empty");
            return;
        }

        ensureInit(appKey);
        Log.d(TAG, "publishSingleVideo start, video path = " + singleVideo);

        // Same request shape as the single-picture path, plus a cover path and fallback left
        // enabled.
        SingleVideoPublish.Req req = new SingleVideoPublish.Req();
        req.sessionId = kwaiOpenAPI.getOpenAPISessionId();
        req.transaction = "SingleVideoPublish";
        req.setPlatformArray(new String[]{"kwai_app", "nebula_app"});
        req.mediaInfo = new PostShareMediaInfo();
        ArrayList<String> multiMediaAssets = new ArrayList<>();
        multiMediaAssets.add(singleVideo);
        req.mediaInfo.mMultiMediaAssets = multiMediaAssets;

        // The cover path is not checked and goes to the SDK as given, even null or empty.
        req.mCover = coverPath;

        StringBuilder sb = new StringBuilder();
        for (String tag : tags) {
            sb.append("#").append(tag);
        }
        req.mediaInfo.mTag = sb.toString();
        req.mediaInfo.mDisableFallback = false;
        kwaiOpenAPI.sendReq(req, g_AppActivity);
    }

    public static void clipMultiMedia(String appKey, ArrayList<String> multiMediaList, ArrayList<String> tags) {
        // Only the key is checked here; the list contents are filtered below.
        if (TextUtils.isEmpty(appKey)) {
            Log.d(TAG, "clipMultiMedia appKey is empty");
            return;
        }

        ensureInit(appKey);
        Log.d(TAG, "clipMultiMedia start");

        MultiMediaClip.Req req = new MultiMediaClip.Req();
        req.sessionId = kwaiOpenAPI.getOpenAPISessionId();
        req.transaction = "MultiMediaClip";
        req.mediaInfo = new PostShareMediaInfo();
        req.setPlatformArray(new String[]{"kwai_app", "nebula_app"});
        ArrayList<String> multiMediaAssets = new ArrayList<>();
        // Empty or null entries are dropped with a log of their index, e.g. ["a","","b"] sends
        // ["a","b"] and logs index 1.
        for (int i=0; i<multiMediaList.size(); i++) {
            String mediaPath = multiMediaList.get(i);
            if (!TextUtils.isEmpty(mediaPath)) {
                multiMediaAssets.add(mediaPath);
                Log.d(TAG, "clipMultiMedia add mediaPath = " + mediaPath);
            } else {
                Log.d(TAG, "clipMultiMedia add mediaPath empty, index = " + i);
            }

        }
        req.mediaInfo.mMultiMediaAssets = multiMediaAssets;

        StringBuilder sb = new StringBuilder();
        for (String tag : tags) {
            sb.append("#").append(tag);
        }
        req.mediaInfo.mTag = sb.toString();
        req.mediaInfo.mDisableFallback = false;

        kwaiOpenAPI.sendReq(req, g_AppActivity);
    }

}
