/*
 * Wraps the Douyin open SDK so the app can check whether a Douyin client is installed and what it
 * supports, and can send images, videos, mixed media, web pages and mini-app cards to its publish,
 * edit or contact-sharing screens. Each SDK path first calls ensureInit with a client key, which
 * initialises the SDK factory once per process. It then creates an API object bound to the static
 * Activity, so SetAppActivity must run before any check or share. The two upper-case image entry
 * points turn a DCIM-relative path into a FileProvider content URI through getFileProviderPath and
 * pass it to the lower-level share methods along with DouYinClientKey. Most failures are only
 * logged, and the call returns without reporting a result.
 */
package com.tencent.ngr.Common.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.MicroAppObject;
import com.bytedance.sdk.open.aweme.base.MixObject;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.base.TitleObject;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.base.openentity.HashtagTitleMarker;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.ShareToContact;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject;

import java.io.File;
import java.util.ArrayList;

public class DouYinAbility {
	public  static  final String TAG = "DouYinAbility";

	public static final String DOUYIN_HOTSOON_PACKAGE_NAME = "com.ss.android.ugc.live";
	public final static String DOUYIN_PACKAGE_NAME = "com.ss.android.ugc.aweme";
	public final static String DOUYIN_LITE_PACKAGE_NAME = "com.ss.android.ugc.aweme.lite";
	/**
	 * Context shared by every method: install checks, SDK instance creation, FileProvider URI
	 * building and permission grants. It stays null until SetAppActivity is called.
	 */
	static Activity g_AppActivity = null;

	//设置当前 Activity
	public static void SetAppActivity(Activity context) {
		// Holds a strong static reference, so the Activity stays reachable until it is replaced;
		// each later call uses whichever Activity was set last.
		g_AppActivity = context;
	}

	/**
	 * Client key used only by ShareImageToEdit and ShareImageToFriend; the lower-level methods
	 * take their key as an argument. It is public and mutable so callers can assign the real key
	 * before sharing.
	 */
	public static String DouYinClientKey = "YOUR_DOUYIN_CLIENT_KEY";

	/**
	 * Process-wide init flag: the first key passed to ensureInit is the one the factory is
	 * initialised with, and later calls with a different key return early without re-initialising.
	 */
	private static boolean isInit = false;
	private static void ensureInit(String clientKey){
		if (isInit) {
			Log.d(TAG, "DouYinOpenApi already init");
			return;
		}
		// The flag is set before the factory call, so every later call takes the early return even
		// if this initialisation does not complete. The same initialisation also switches on the
		// SDK's debug logging.
		isInit = true;
		Log.d(TAG, "DouYinOpenApi start init");
		//设置 clientKey，完成抖音创建实例
		DouYinOpenApiFactory.init(new DouYinOpenConfig(clientKey));
		//开启调试日志
		DouYinOpenApiFactory.setDebuggable(true);
	}

	/***
	 * 抖音App 是否安装
	 */
	public static boolean isAppInstalled() {
		// True if any of the three package constants resolves, checked in order, and the check
		// stops at the first hit. It reads the static Activity, so it depends on SetAppActivity.
		return isAppInstalled(g_AppActivity, DOUYIN_PACKAGE_NAME)
				|| isAppInstalled(g_AppActivity, DOUYIN_LITE_PACKAGE_NAME)
				|| isAppInstalled(g_AppActivity, DOUYIN_HOTSOON_PACKAGE_NAME);
	}

	/***
	 * 抖音App 或 极速版 是否安装
	 */
	public static boolean isAppInstalledMainLite() {
		// Same check as above, but DOUYIN_HOTSOON_PACKAGE_NAME is left out, so only the main and
		// lite packages count.
		return isAppInstalled(g_AppActivity, DOUYIN_PACKAGE_NAME)
				|| isAppInstalled(g_AppActivity, DOUYIN_LITE_PACKAGE_NAME);
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent. The catch
			// below turns that, and any other exception such as one from a null context, into
			// false.
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			return info != null;
		} catch (Exception e) {
			Log.w(TAG, "isAppInstalled: fail to getPackageInfo", e);
		}
		return false;
	}

	public static boolean isSupportShareToPublish(String clientKey){
		if(TextUtils.isEmpty(clientKey)){
			Log.d(TAG, "isSupportShareToPublish clientKey is empty");
			return false;
		}
		//初始化
		ensureInit(clientKey);
		// An empty key returns false before the SDK is touched. Otherwise a fresh API instance is
		// created for this query, and the same pattern holds for the three checks that follow.
		DouYinOpenApi douYinOpenApi = DouYinOpenApiFactory.create(g_AppActivity);
		return douYinOpenApi.isAppSupportShareToPublish();
	}

	public static boolean isSupportMixShare(String clientKey){
		if(TextUtils.isEmpty(clientKey)){
			Log.d(TAG, "isSupportShareToPublish clientKey is empty");
			return false;
		}
		//初始化
		ensureInit(clientKey);
		DouYinOpenApi douYinOpenApi = DouYinOpenApiFactory.create(g_AppActivity);
		return douYinOpenApi.isAppSupportMixShare();
	}

	public static boolean isSupportShareToContacts(String clientKey){
		if(TextUtils.isEmpty(clientKey)){
			Log.d(TAG, "isSupportShareToContacts clientKey is empty");
			return false;
		}
		//初始化
		ensureInit(clientKey);
		DouYinOpenApi douYinOpenApi = DouYinOpenApiFactory.create(g_AppActivity);
		return douYinOpenApi.isAppSupportShareToContacts();
	}

	public static boolean isShareSupportFileProvider(String clientKey){
		if(TextUtils.isEmpty(clientKey)){
			Log.d(TAG, "isShareSupportFileProvider clientKey is empty");
			return false;
		}
		//初始化
		ensureInit(clientKey);
		DouYinOpenApi douYinOpenApi = DouYinOpenApiFactory.create(g_AppActivity);
		return douYinOpenApi.isShareSupportFileProvider();
	}

	/**
	 * strHashTag is passed into the name slot of shareImagesToEdit and becomes the short title.
	 * strDescription becomes the title, and strAnchorIds become the hashtag list.
	 */
	public static void ShareImageToEdit(String FilePath, String strHashTag, String strDescription, ArrayList<String> strAnchorIds, String Extra_json) {
		Log.d(TAG,"DouYinAbility::ShareImageToEdit " + FilePath);
		// 判断是否安装抖音
		if (! isAppInstalled()) {
			Log.d(TAG,"DouYinAbility::ShareImageToEdit 抖音App未安装");
			CommonsShare.ToastText(g_AppActivity, "抖音App未安装");
			return;
		}

		// 有文件，分享到抖音
		if (FilePath != null) {

			File FileDCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			// File.toString is concatenated with no separator, so FilePath must start with one.
			// For example, "/Camera/a.png" gives ".../DCIM/Camera/a.png", while "Camera/a.png"
			// gives ".../DCIMCamera/a.png".
			String fullname = FileDCIM + FilePath;
			Log.d(TAG,"DouYinAbility::ShareImageToEdit FilePath:" + fullname);

			String fileProviderPath = getFileProviderPath(fullname);
			// An empty result also comes back when the Activity is null, so this log line covers
			// that case too.
			if (TextUtils.isEmpty(fileProviderPath)) {
				Log.e(TAG,"DouYinAbility::ShareImageToEdit file not exists:" + fullname);
				return;
			}

			Log.d(TAG,"DouYinAbility::ShareImageToEdit Provider FilePath:" + fileProviderPath);
			ArrayList<String> mImagePaths = new ArrayList<String>();
			mImagePaths.add(fileProviderPath);
	        // The single content URI is wrapped in a one-element list because the edit flow takes
	        // a list of paths.
	        shareImagesToEdit(DouYinAbility.DouYinClientKey, mImagePaths, strAnchorIds, strHashTag, strDescription, "share_state", Extra_json);
		} else {
			Log.d(TAG,"DouYinAbility::ShareImageToEdit 无法获取图片路径 " + FilePath);
		}
	}

	//分享img
	public static void ShareImageToFriend(String FilePath) {
		Log.d(TAG,"DouYinAbility::ShareImageToFriend " + FilePath);
		// 判断是否安装抖音
		if (! isAppInstalled()) {
			Log.d(TAG,"DouYinAbility::ShareImageToFriend 抖音App未安装");
			CommonsShare.ToastText(g_AppActivity, "抖音App未安装");
			return;
		}

		// 有文件，分享到抖音
		if (FilePath != null) {

			File FileDCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			String fullname = FileDCIM + FilePath;
			Log.d(TAG,"DouYinAbility::ShareImageToFriend FilePath:" + fullname);

			String fileProviderPath = getFileProviderPath(fullname);
			if (TextUtils.isEmpty(fileProviderPath)) {
				Log.e(TAG,"DouYinAbility::ShareImageToFriend file not exists:" + fullname);
				return;
			}

			Log.d(TAG,"DouYinAbility::ShareImageToFriend Provider FilePath:" + fileProviderPath);
			// Fixed state and an empty JSON object are sent as pass-through values.
			// shareImageToContacts still checks contact-share support before sending.
			shareImageToContacts(DouYinAbility.DouYinClientKey,fileProviderPath, "share_state", "{}");
		} else {
			Log.d(TAG,"DouYinAbility::ShareImageToFriend 无法获取图片路径 " + FilePath);
		}
	}

	/**
	 * Builds a single-video Share.Request that targets the publish page (shareToPublish true) with
	 * the newer share flow. The video path is checked before the key, and nothing is sent if
	 * either is empty.
	 */
	public static void shareVideoToPublisher(String clientKey, String videoPath, ArrayList<String> anchorId, String name, String desc, String state,String extrajson) {
		//校验 videoPath 是否为空
		if(TextUtils.isEmpty(videoPath)){
			Log.d(TAG, "shareVideoToPublisher video path is empty");
			return;
		}
		//校验 clientKey是否为空
		if(TextUtils.isEmpty(clientKey)){
			Log.d(TAG, "shareVideoToPublisher clientKey is empty");
			return;
		}
		//初始化
		ensureInit(clientKey);
		Log.d(TAG, "shareVideoToPublisher video path = " + videoPath);
		//获取 DouYinOpenApi 实例
		DouYinOpenApi douYinOpenApi = DouYinOpenApiFactory.create(g_AppActivity);
		// 创建 Share.Request(分享流程) 请求对象
		Share.Request request = new Share.Request();
		//本地视频路径
		ArrayList<String> mUri = new ArrayList<>();
		mUri.add(videoPath);
		VideoObject videoObject = new VideoObject();
		videoObject.mVideoPaths = mUri;
		MediaContent mediaContent = new MediaContent();
		mediaContent.mMediaObject = videoObject;
		//设置 request 待分享的本地分享内容
		request.mMediaContent = mediaContent;
		//使用新版分享
		request.newShare = true;
		//封装分享参数对象
		ShareParam shareParam = new ShareParam();
		//设置标题对象
		TitleObject titleObject = new TitleObject();
		//描述文本作为标题
		if (!TextUtils.isEmpty(desc)) {
			// Empty desc or name leave the matching TitleObject field unset rather than setting it
			// to an empty string.
			titleObject.title = desc;
		}
		//名称作为短标题
		if (!TextUtils.isEmpty(name)) {
			titleObject.shortTitle = name;
		}

		//透传给抖音的上下文字符串参数
		request.mState = state;
		// 分享能力所需要的额外参数
		Bundle extras = new Bundle();
		//打印透传参数
		Log.d(TAG, "shareVideoToPublisher extra json = " + extrajson);
		// extrajson is stored as given under this key, null included. The same key is used by
		// every share method below.
		extras.putString("open_anchor_extra", extrajson);
		request.extras = extras;
		//设置话题标签
		if(anchorId!=null&&anchorId.size()>0){
			ArrayList<String> hashTags = new ArrayList<>();
			for(int i = 0;i<anchorId.size();i++){
				String curTag = anchorId.get(i);
				if(!TextUtils.isEmpty(curTag)){
					hashTags.add(curTag);
					HashtagTitleMarker marker = new HashtagTitleMarker();
					marker.name = curTag;
					// Every marker gets the same start offset, the length of name. For example,
					// name "Go" gives start 2 for each tag, and an empty name gives 0.
					marker.start = TextUtils.isEmpty(name) ? 0 : name.length();
					titleObject.addMarker(marker);
					Log.d(TAG, "shareVideoToPublisher has tag = " + curTag);
				}else{
					Log.d(TAG, "shareVideoToPublisher has tag but empty, index = "+i);
				}
			}
			request.mHashTagList = hashTags;
		}
		shareParam.titleObject = titleObject;
		//设置 ShareParam
		request.shareParam = shareParam;
		//分享到发布页
		request.shareToPublish = true;
		//调用API分享
		douYinOpenApi.share(request);
		Log.d(TAG, "shareVideoToPublisher call DouYinOpenApi share");
	}

	/**
	 * Builds a mini-app card and shares it to contacts. Any empty field is left unset on
	 * MicroAppObject instead of being validated.
	 */
	public static void shareMiniAppToContacts(String clientKey, String miniAppId , String title , String path , String query , String imageId) {
		if(TextUtils.isEmpty(clientKey)){
			Log.d(TAG, "shareMiniAppToContacts clientKey is empty");
			return;
		}
		//初始化
		ensureInit(clientKey);
		//获取 DouYinOpenApi 实例
		DouYinOpenApi douYinOpenApi = DouYinOpenApiFactory.create(g_AppActivity);
		//小程序内容
		MicroAppObject microAppInfo = new MicroAppObject();
		if(!TextUtils.isEmpty(miniAppId)){
			microAppInfo.appId = miniAppId; //小程序id
		}
		if(!TextUtils.isEmpty(title)){
			microAppInfo.title = title; //标题
		}
		if(!TextUtils.isEmpty(path)){
			microAppInfo.path = path; //页面路径
		}
		if(!TextUtils.isEmpty(query)){
			microAppInfo.query = query; //query 透传参数
		}
		if(!TextUtils.isEmpty(imageId)){
			microAppInfo.imageId = imageId; //imageId 封面参数
		}
		// 创建 ShareToContact.Request 请求对象
		ShareToContact.Request request = new ShareToContact.Request();
		// 设置 request 待分享的本地资源
		request.mMediaContent = new MediaContent(microAppInfo);
		// The state here is a fixed literal, not a caller parameter as in the other share methods.
		request.mState = "ww";
		//判断抖音当前版本是否支持请求的能力
		if (douYinOpenApi.isSupportApi(3, 5)) {
			Log.d(TAG, "shareMiniAppToContacts call DouYinOpenApi share  appId:"+miniAppId+" title:"+title+" path:"+path+" query:"+query+" imageId:"+imageId);
			douYinOpenApi.shareToContacts(request);
		}
	}

	/**
	 * url, title and desc are all required, and they are checked before the client key, so a
	 * missing field returns early even with a valid key.
	 */
	public static void shareH5ToContacts(String clientKey, String url, String title, String desc, String thumbUrl, String state, String extrajson) {
		//校验 url 是否为空
		if(TextUtils.isEmpty(url) || TextUtils.isEmpty(title) || TextUtils.isEmpty(desc)){
			Log.d(TAG, "shareH5ToContacts h5Url or title or desc is empty");
			return;
		}
		//校验 clientKey是否为空
		if(TextUtils.isEmpty(clientKey)){
			Log.d(TAG, "shareH5ToContacts clientKey is empty");
			return;
		}
		//初始化
		ensureInit(clientKey);
		Log.d(TAG, "shareH5ToContacts h5Url = "+url+" title = "+title+" desc = "+desc);
		//获取 DouYinOpenApi 实例
		DouYinOpenApi douYinOpenApi = DouYinOpenApiFactory.create(g_AppActivity);
		//网页内容
		ContactHtmlObject htmlObject = new ContactHtmlObject();
		htmlObject.setHtml(url); // url
		htmlObject.setTitle(title); //网页标题
		htmlObject.setDiscription(desc); // 里面文字描述的东西
		// The thumbnail is optional; an empty thumbUrl leaves it unset.
		if(!TextUtils.isEmpty(thumbUrl)){
			htmlObject.setThumbUrl(thumbUrl); // 在线 小图，对应截图
		}
		//创建 ShareToContact.Request 对象
		ShareToContact.Request request = new ShareToContact.Request();
		//设置分享请求中包含的网页分享内容
		request.htmlObject = htmlObject;
		//透传给抖音的上下文字符串参数
		request.mState = state;
		// 分享能力所需要的额外参数
		Bundle extras = new Bundle();
		//打印透传参数
		Log.d(TAG, "shareH5ToContacts extra json = " + extrajson);
		extras.putString("open_anchor_extra", extrajson);
		request.extras = extras;
		//调用API分享
		douYinOpenApi.shareToContacts(request);
		Log.d(TAG, "shareH5ToContacts call DouYinOpenApi share");
	}

	//分享单张图片
	public static void shareImage(String clientKey, String imagePath, String state, String extrajson){
		//校验 image path 是否为空
		if(TextUtils.isEmpty(imagePath)){
			Log.d(TAG, "shareImageToContacts image path is empty");
			return;
		}
		//校验 clientKey是否为空
		if(TextUtils.isEmpty(clientKey)){
			Log.d(TAG, "shareImageToContacts clientKey is empty");
			return;
		}
		//初始化
		ensureInit(clientKey);
		Log.d(TAG, "shareImageToContacts image path = " + imagePath);
		//获取 DouYinOpenApi 实例
		DouYinOpenApi douYinOpenApi = DouYinOpenApiFactory.create(g_AppActivity);
		// 创建 Share.Request(分享流程) 请求对象
		Share.Request request = new Share.Request();
		//本地图片路径
		ArrayList<String> mUri = new ArrayList<>();
		// shareImage builds a one-image Share.Request but never sets shareToPublish, shareParam or
		// hashtags. Only media, state and extras are filled in.
		mUri.add(imagePath);
		ImageObject imageObject = new ImageObject();
		imageObject.mImagePaths = mUri;
		MediaContent mediaContent = new MediaContent();
		mediaContent.mMediaObject = imageObject;
		//设置 request 待分享的本地分享内容
		request.mMediaContent = mediaContent;
		//透传给抖音的上下文字符串参数
		request.mState = state;
		// 分享能力所需要的额外参数
		Bundle extras = new Bundle();
		//打印透传参数
		Log.d(TAG, "shareImageToContacts extra json = "+extrajson);
		extras.putString("open_anchor_extra", extrajson);
		request.extras = extras;
		//调用API分享
		douYinOpenApi.share(request);
	}

	//分享单张图片
	public static void shareImageToContacts(String clientKey, String imagePath, String state, String extrajson) {
		//校验 image path 是否为空
		if(TextUtils.isEmpty(imagePath)){
			Log.d(TAG, "shareImageToContacts image path is empty");
			return;
		}
		//校验 clientKey是否为空
		if(TextUtils.isEmpty(clientKey)){
			Log.d(TAG, "shareImageToContacts clientKey is empty");
			return;
		}
		//初始化
		ensureInit(clientKey);
		Log.d(TAG, "shareImageToContacts image path = " + imagePath);
		//获取 DouYinOpenApi 实例
		DouYinOpenApi douYinOpenApi = DouYinOpenApiFactory.create(g_AppActivity);
		// 创建 ShareToContact.Request 请求对象
		ShareToContact.Request request = new ShareToContact.Request();
		//本地图片路径
		ArrayList<String> mUri = new ArrayList<>();
		mUri.add(imagePath);
		ImageObject imageObject = new ImageObject();
		imageObject.mImagePaths = mUri;
		MediaContent mediaContent = new MediaContent();
		mediaContent.mMediaObject = imageObject;
		//设置 request 待分享的本地分享内容
		request.mMediaContent = mediaContent;
		//透传给抖音的上下文字符串参数
		request.mState = state;
		// 分享能力所需要的额外参数
		Bundle extras = new Bundle();
		//打印透传参数
		Log.d(TAG, "shareImageToContacts extra json = "+extrajson);
		extras.putString("open_anchor_extra", extrajson);
		request.extras = extras;
		//判断抖音当前版本是否支持分享给联系人
		if (douYinOpenApi.isAppSupportShareToContacts()) {
			//调用API分享
			douYinOpenApi.shareToContacts(request);
			Log.d(TAG, "shareImageToContacts call DouYinOpenApi share");
		}else{
			Log.d(TAG, "shareImageToContacts current DouYin app version not support");
		}
	}

	/**
	 * Returns a content URI string for an existing file, or "" when the path is empty, the file is
	 * missing, or no Activity is set. Callers treat "" as failure.
	 */
	public static  String getFileProviderPath(String filePath)
	{
		if (TextUtils.isEmpty(filePath))
		{
			Log.d(TAG, "DouYinAbility::getFileProviderPath filePath is empty");
			return  "";
		}
		File file = new File(filePath);

		if (!file.exists()) {
			Log.d(TAG, "DouYinAbility::getFileProviderPath file is not exists");
			return  "";
		}

		Context context = g_AppActivity;
		if(context == null)
		{
			return  "";
		}
		Log.d(TAG, "DouYinAbility::getFileProviderPath Packname is "+context.getPackageName());

		// The authority is the app package name plus ".fileProvider", which must match a
		// FileProvider declared in the manifest. getUriForFile throws IllegalArgumentException if
		// the file lies outside that provider's configured paths.
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
		// Read access is granted to the main and lite packages only, so those clients can open the
		// content URI without it being passed through an Intent.
		context.grantUriPermission(DOUYIN_PACKAGE_NAME, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.grantUriPermission(DOUYIN_LITE_PACKAGE_NAME, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The content URI string, not a filesystem path, is what the image share methods then
		// receive as the image "path".
		return uri.toString();
	}

	//分享多张图片
	public static void shareImagesToEdit(String clientKey, ArrayList<String> Images, ArrayList<String> strAnchorIds, String name, String desc, String state, String extrajson) {
		//校验 clientKey是否为空
		if(TextUtils.isEmpty(clientKey)){
			Log.d(TAG, "shareImagesToEdit clientKey is empty");
			return;
		}
		//初始化
		ensureInit(clientKey);
		//本地图片路径
		ArrayList<String> mUris = new ArrayList<>();
		// Images must be non-null, since size() is called directly. Empty entries are dropped with
		// their index logged, so ["a", "", "b"] shares two images.
		for(int i = 0;i < Images.size();i++){
			String mediaPath = Images.get(i);
			//校验 媒资片path是否为空
			if(!TextUtils.isEmpty(mediaPath)){
				mUris.add(mediaPath);
				Log.d(TAG, "shareImagesToEdit add mediaPath = "+mediaPath);
			}else{
				Log.d(TAG, "shareImagesToEdit add mediaPath empty, index = "+i);
			}
		}
		//获取 DouYinOpenApi 实例
		DouYinOpenApi douYinOpenApi = DouYinOpenApiFactory.create(g_AppActivity);
		// 创建 Share.Request(分享流程) 请求对象
		Share.Request request = new Share.Request();
		ImageObject imageObject = new ImageObject();
		imageObject.mImagePaths = mUris;
		//封装待分享的媒体内容
		MediaContent mediaContent = new MediaContent();
		mediaContent.mMediaObject = imageObject;
		//设置 request 待分享的本地分享内容
		request.mMediaContent = mediaContent;
		//透传给抖音的上下文字符串参数
		request.mState = state;
		// 分享能力所需要的额外参数
		Bundle extras = new Bundle();
		//打印透传参数
		Log.d(TAG, "shareImagesToEdit extra json = "+extrajson);
		extras.putString("open_anchor_extra", extrajson);
		request.extras = extras;
		//设置话题标签
		if(strAnchorIds!=null&&strAnchorIds.size()>0){
			ArrayList<String> hashTags = new ArrayList<>();
			for(int i = 0;i<strAnchorIds.size();i++){
				String curTag = strAnchorIds.get(i);
				if(!TextUtils.isEmpty(curTag)){
					hashTags.add(curTag);
					Log.d(TAG, "shareImagesToEdit has tag = " + curTag);
				}else{
					Log.d(TAG, "shareImagesToEdit has tag but empty, index = "+i);
				}
			}
			// mHashTagList is assigned only when strAnchorIds has at least one element; a list of
			// only empty tags still sets an empty list.
			request.mHashTagList = hashTags;
		}
		TitleObject titleObject = new TitleObject();
		ShareParam shareParam = new ShareParam();
		//描述文本作为标题
		if (!TextUtils.isEmpty(desc)) {
			titleObject.title = desc;
		}
		//名称作为短标题
		if (!TextUtils.isEmpty(name)) {
			titleObject.shortTitle = name;
		}
		// Unlike shareVideoToPublisher, no title markers are added here; tags go only into
		// mHashTagList.
		shareParam.titleObject = titleObject;
		//设置 ShareParam
		request.shareParam = shareParam;
		//分享到抖音编辑页
		request.shareToPublish = false;
		//调用API分享
		douYinOpenApi.share(request);
		Log.d(TAG, "shareImagesToEdit call DouYinOpenApi share");
	}

	//分享多个视频
	public static void shareVideosToEdit(String clientKey, ArrayList<String> videoPaths, ArrayList<String> strAnchorIds, String name, String desc, String state, String extrajson) {
		//校验 clientKey是否为空
		if(TextUtils.isEmpty(clientKey)){
			Log.d(TAG, "shareVideosToEdit clientKey is empty");
			return;
		}
		//初始化
		ensureInit(clientKey);
		//本地视频路径
		ArrayList<String> mUris = new ArrayList<>();
		// videoPaths must be non-null. Empty entries are filtered out the same way as in
		// shareImagesToEdit, and the request targets the edit page.
		for(int i = 0;i < videoPaths.size();i++){
			String mediaPath = videoPaths.get(i);
			//校验 媒资片path是否为空
			if(!TextUtils.isEmpty(mediaPath)){
				mUris.add(mediaPath);
				Log.d(TAG, "shareVideosToEdit add mediaPath = "+mediaPath);
			}else{
				Log.d(TAG, "shareVideosToEdit add mediaPath empty, index = "+i);
			}
		}
		//获取 DouYinOpenApi 实例
		DouYinOpenApi douYinOpenApi = DouYinOpenApiFactory.create(g_AppActivity);
		// 创建 Share.Request(分享流程) 请求对象
		Share.Request request = new Share.Request();
		VideoObject videoObject = new VideoObject();
		videoObject.mVideoPaths = mUris;
		//封装待分享的媒体内容
		MediaContent mediaContent = new MediaContent();
		mediaContent.mMediaObject = videoObject;
		//设置 request 待分享的本地分享内容
		request.mMediaContent = mediaContent;

		//透传给抖音的上下文字符串参数
		request.mState = state;

		// 分享能力所需要的额外参数
		Bundle extras = new Bundle();
		//打印透传参数
		Log.d(TAG, "shareVideosToEdit extra json = "+extrajson);
		extras.putString("open_anchor_extra", extrajson);
		request.extras = extras;
		//设置话题标签
		if(strAnchorIds!=null&&strAnchorIds.size()>0){
			ArrayList<String> hashTags = new ArrayList<>();
			for(int i = 0;i<strAnchorIds.size();i++){
				String curTag = strAnchorIds.get(i);
				if(!TextUtils.isEmpty(curTag)){
					hashTags.add(curTag);
					Log.d(TAG, "shareVideosToEdit has tag = " + curTag);
				}else{
					Log.d(TAG, "shareVideosToEdit has tag but empty, index = "+i);
				}
			}
			request.mHashTagList = hashTags;
		}
		TitleObject titleObject = new TitleObject();
		ShareParam shareParam = new ShareParam();
		//描述文本作为标题
		if (!TextUtils.isEmpty(desc)) {
			titleObject.title = desc;
		}
		//名称作为短标题
		if (!TextUtils.isEmpty(name)) {
			titleObject.shortTitle = name;
		}
		shareParam.titleObject = titleObject;
		//设置 ShareParam
		request.shareParam = shareParam;
		//分享到抖音编辑页
		request.shareToPublish = false;
		//调用API分享
		douYinOpenApi.share(request);
		Log.d(TAG, "shareVideosToEdit call DouYinOpenApi share");
	}

	//图文混合分享
	public static void shareMixItemToEdit(String clientKey, ArrayList<String> itemPaths, ArrayList<String> strAnchorIds, String name, String desc, String state, String extrajson) {
		//校验 clientKey是否为空
		if(TextUtils.isEmpty(clientKey)){
			Log.d(TAG, "shareMixItemToEdit clientKey is empty");
			return;
		}
		//初始化
		ensureInit(clientKey);
		//本地媒体路径
		ArrayList<String> mUris = new ArrayList<>();
		// itemPaths must be non-null. Its entries can mix images and videos, since they go into a
		// MixObject, and empty entries are dropped.
		for(int i = 0;i < itemPaths.size();i++){
			String mediaPath = itemPaths.get(i);
			//校验 媒资片path是否为空
			if(!TextUtils.isEmpty(mediaPath)){
				mUris.add(mediaPath);
				Log.d(TAG, "shareMixItemToEdit add mediaPath = "+mediaPath);
			}else{
				Log.d(TAG, "shareMixItemToEdit add mediaPath empty, index = "+i);
			}
		}
		//获取 DouYinOpenApi 实例
		DouYinOpenApi douYinOpenApi = DouYinOpenApiFactory.create(g_AppActivity);
		// 创建 Share.Request(分享流程) 请求对象
		Share.Request request = new Share.Request();
		//设置话题标签
		if(strAnchorIds!=null&&strAnchorIds.size()>0){
			ArrayList<String> hashTags = new ArrayList<>();
			for(int i = 0;i<strAnchorIds.size();i++){
				String curTag = strAnchorIds.get(i);
				if(!TextUtils.isEmpty(curTag)){
					hashTags.add(curTag);
					Log.d(TAG, "shareMixItemToEdit has tag = " + curTag);
				}else{
					Log.d(TAG, "shareMixItemToEdit has tag but empty, index = "+i);
				}
			}
			request.mHashTagList = hashTags;
		}
		TitleObject titleObject = new TitleObject();
		ShareParam shareParam = new ShareParam();
		//描述文本作为标题
		if (!TextUtils.isEmpty(desc)) {
			titleObject.title = desc;
		}
		//名称作为短标题
		if (!TextUtils.isEmpty(name)) {
			titleObject.shortTitle = name;
		}
		shareParam.titleObject = titleObject;
		//设置 ShareParam
		request.shareParam = shareParam;
		//分享到抖音编辑页
		request.shareToPublish = false;
		//判断抖音当前版本是否支持图文混合分享
		if(douYinOpenApi.isAppSupportMixShare()){
			// Media, state and extras are attached only inside this branch. When mixed sharing is
			// unsupported, the half-built request is discarded and only a log line is written.
			MixObject mixObject = new MixObject();
			mixObject.mMediaPaths = mUris;
			//封装待分享的媒体内容
			MediaContent mediaContent = new MediaContent();
			mediaContent.mMediaObject = mixObject;
			//设置 request 待分享的本地分享内容
			request.mMediaContent = mediaContent;
			//透传给抖音的上下文字符串参数
			request.mState = state;
			// 分享能力所需要的额外参数
			Bundle extras = new Bundle();
			//打印透传参数
			Log.d(TAG, "shareMixItemToEdit extra json = "+extrajson);
			extras.putString("open_anchor_extra", extrajson);
			request.extras = extras;
			//调用API分享
			douYinOpenApi.share(request);
			Log.d(TAG, "shareMixItemToEdit call DouYinOpenApi share");
		}else{
			Log.d(TAG, "shareMixItemToEdit current DouYin app version not support");
		}
	}
}
