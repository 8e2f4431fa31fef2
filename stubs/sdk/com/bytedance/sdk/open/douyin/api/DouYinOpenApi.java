package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.MicroAppObject;
import com.bytedance.sdk.open.aweme.base.MixObject;
import com.bytedance.sdk.open.aweme.base.TitleObject;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.base.openentity.HashtagTitleMarker;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.ShareToContact;

import java.util.ArrayList;

/**
 * Stand-in for the Douyin open SDK's API. Every capability is there when the SDK has a client key
 * and the Douyin app (or its lite edition) is installed. A share starts that app's share activity
 * with the request in the intent's extras (ACTION_SHARE for the edit and publish pages,
 * ACTION_SHARE_TO_CONTACT for a friend) and returns false when it can't be sent. The app's answer
 * never comes back: nothing here receives it.
 */
public class DouYinOpenApi {
    public static final String ACTION_SHARE = "com.bytedance.sdk.open.action.SHARE";
    public static final String ACTION_SHARE_TO_CONTACT = "com.bytedance.sdk.open.action.SHARE_TO_CONTACT";
    private static final String[] DOUYIN_PACKAGES = {"com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite"};
    private static final String TAG = "DouYinOpenApi";

    private final Activity activity;
    private final String clientKey;
    private final boolean debuggable;

    public DouYinOpenApi(Activity activity, String clientKey, boolean debuggable) {
        this.activity = activity;
        this.clientKey = clientKey;
        this.debuggable = debuggable;
    }

    private String targetPackage() {
        if (activity == null || TextUtils.isEmpty(clientKey)) {
            return null;
        }
        for (String name : DOUYIN_PACKAGES) {
            try {
                activity.getPackageManager().getPackageInfo(name, 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // next one
            }
        }
        return null;
    }

    /**
     * These four checks only ask targetPackage whether there is a client key and an installed
     * Douyin app, so they never fail for an old app version, whereas the SDK also checks that the
     * installed version supports the feature.
     */
    public boolean isAppSupportShareToPublish() {
        return targetPackage() != null;
    }

    public boolean isAppSupportMixShare() {
        return targetPackage() != null;
    }

    public boolean isAppSupportShareToContacts() {
        return targetPackage() != null;
    }

    public boolean isShareSupportFileProvider() {
        return targetPackage() != null;
    }

    /**
     * type and minVersion are ignored, so every call gives the same answer as the checks above,
     * whereas the SDK compares the installed app's supported API level with minVersion.
     */
    public boolean isSupportApi(int type, int minVersion) {
        return targetPackage() != null;
    }

    public boolean share(Share.Request request) {
        Intent intent = new Intent(ACTION_SHARE);
        putMedia(intent, request.mMediaContent);
        intent.putExtra("state", request.mState);
        intent.putExtra("extras", request.extras);
        intent.putExtra("hashtags", request.mHashTagList);
        intent.putExtra("new_share", request.newShare);
        intent.putExtra("share_to_publish", request.shareToPublish);
        if (request.shareParam != null && request.shareParam.titleObject != null) {
            TitleObject title = request.shareParam.titleObject;
            intent.putExtra("title", title.title);
            intent.putExtra("short_title", title.shortTitle);
            ArrayList<String> markers = new ArrayList<>();
            for (HashtagTitleMarker marker : title.markers) {
                markers.add(marker.start + ":" + marker.name);
            }
            intent.putExtra("title_markers", markers);
        }
        return send(intent);
    }

    public boolean shareToContacts(ShareToContact.Request request) {
        Intent intent = new Intent(ACTION_SHARE_TO_CONTACT);
        putMedia(intent, request.mMediaContent);
        intent.putExtra("state", request.mState);
        intent.putExtra("extras", request.extras);
        if (request.htmlObject != null) {
            intent.putExtra("html", request.htmlObject.html);
            intent.putExtra("html_title", request.htmlObject.title);
            intent.putExtra("html_description", request.htmlObject.discription);
            intent.putExtra("html_thumb_url", request.htmlObject.thumbUrl);
        }
        return send(intent);
    }

    private static void putMedia(Intent intent, MediaContent content) {
        Object media = content == null ? null : content.mMediaObject;
        if (media instanceof ImageObject) {
            intent.putExtra("media_type", "image").putExtra("media_paths", ((ImageObject) media).mImagePaths);
        } else if (media instanceof VideoObject) {
            intent.putExtra("media_type", "video").putExtra("media_paths", ((VideoObject) media).mVideoPaths);
        } else if (media instanceof MixObject) {
            intent.putExtra("media_type", "mix").putExtra("media_paths", ((MixObject) media).mMediaPaths);
        } else if (media instanceof MicroAppObject) {
            MicroAppObject app = (MicroAppObject) media;
            Bundle card = new Bundle();
            card.putString("app_id", app.appId);
            card.putString("title", app.title);
            card.putString("path", app.path);
            card.putString("query", app.query);
            card.putString("image_id", app.imageId);
            intent.putExtra("media_type", "micro_app").putExtra("micro_app", card);
        }
    }

    private boolean send(Intent intent) {
        String target = targetPackage();
        if (target == null) {
            return false;
        }
        intent.setPackage(target);
        intent.putExtra("client_key", clientKey);
        intent.putExtra("caller_package", activity.getPackageName());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (debuggable) {
            Log.d(TAG, "share to " + target + ": " + intent.getExtras());
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "share failed", e);
            return false;
        }
    }
}
