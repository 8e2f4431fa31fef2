package com.kwai.opensdk.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.kwai.opensdk.sdk.extension.KwaiExtensionProxy;
import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig;
import com.kwai.opensdk.sdk.model.postshare.MultiMediaClip;
import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo;
import com.kwai.opensdk.sdk.model.postshare.SinglePicturePublish;
import com.kwai.opensdk.sdk.model.postshare.SingleVideoPublish;
import com.kwai.opensdk.sdk.model.socialshare.KwaiMediaMessage;
import com.kwai.opensdk.sdk.model.socialshare.KwaiWebpageObject;
import com.kwai.opensdk.sdk.model.socialshare.ShareMessage;
import com.kwai.opensdk.sdk.utils.KwaiAppCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Kwai open SDK's API. sendReq takes the first app of the request's platforms
 * ("kwai_app" = Kuaishou, "nebula_app" = Kuaishou Lite) that is installed and passes KwaiAppCheck,
 * starts it with a kwaiopensdk://&lt;command&gt; URI (extended by KwaiExtensionProxy) and the request's
 * fields as extras, and tells the listeners: ERR_OK once started, ERR_NOT_INSTALLED,
 * ERR_NOT_SUPPORTED or ERR_START_FAILED otherwise. The app's own answer never comes back.
 */
public class KwaiOpenAPI implements IKwaiOpenAPI {
    public static final int ERR_OK = 0;
    public static final int ERR_NOT_INSTALLED = 1;
    public static final int ERR_NOT_SUPPORTED = 2;
    public static final int ERR_START_FAILED = 3;

    private final String sessionId = UUID.randomUUID().toString();
    private final List<IKwaiAPIEventListener> listeners = new ArrayList<>();
    private OpenSdkConfig config;

    public KwaiOpenAPI(Context context) {
    }

    @Override
    public void setOpenSdkConfig(OpenSdkConfig openSdkConfig) {
        config = openSdkConfig;
    }

    @Override
    public void addKwaiAPIEventListerer(IKwaiAPIEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public String getOpenAPISessionId() {
        return sessionId;
    }

    private static String packageOf(String platform) {
        if ("kwai_app".equals(platform)) {
            return "com.smile.gifmaker";
        }
        return "nebula_app".equals(platform) ? "com.kuaishou.nebula" : null;
    }

    @Override
    public boolean sendReq(BaseReq req, Activity activity) {
        String target = null;
        String problem = null;
        for (String platform : req.platformArray) {
            String name = packageOf(platform);
            if (name == null) {
                continue;
            }
            try {
                PackageInfo app = activity.getPackageManager().getPackageInfo(name, PackageManager.GET_SIGNATURES);
                problem = KwaiAppCheck.problem(app);
                if (problem == null) {
                    target = name;
                    break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        if (target == null) {
            return report(req, problem == null ? ERR_NOT_INSTALLED : ERR_NOT_SUPPORTED,
                    problem == null ? "Kwai app not installed" : problem);
        }
        Uri.Builder uri = new Uri.Builder().scheme("kwaiopensdk")
                .authority(req.getClass().getEnclosingClass().getSimpleName())
                .appendQueryParameter("sessionId", req.sessionId)
                .appendQueryParameter("transaction", req.transaction);
        new KwaiExtensionProxy().appendUri(uri, req);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build()).setPackage(target);
        intent.putExtra("caller_package", activity.getPackageName());
        putFields(intent, req);
        if (config.newTaskFlag) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (config.clearTaskFlag) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return start(activity, intent) ? report(req, ERR_OK, null)
                : report(req, ERR_START_FAILED, "Kwai app could not be started");
    }

    private static void putFields(Intent intent, BaseReq req) {
        PostShareMediaInfo media = null;
        if (req instanceof SinglePicturePublish.Req) {
            media = ((SinglePicturePublish.Req) req).mediaInfo;
        } else if (req instanceof SingleVideoPublish.Req) {
            media = ((SingleVideoPublish.Req) req).mediaInfo;
            intent.putExtra("cover", ((SingleVideoPublish.Req) req).mCover);
        } else if (req instanceof MultiMediaClip.Req) {
            media = ((MultiMediaClip.Req) req).mediaInfo;
        } else if (req instanceof ShareMessage.Req) {
            KwaiMediaMessage message = ((ShareMessage.Req) req).message;
            intent.putExtra("title", message.title);
            intent.putExtra("description", message.description);
            intent.putExtra("thumb", message.thumbData);
            if (message.mediaObject instanceof KwaiWebpageObject) {
                intent.putExtra("webpage_url", ((KwaiWebpageObject) message.mediaObject).webpageUrl);
            }
        }
        if (media != null) {
            intent.putExtra("media_assets", media.mMultiMediaAssets);
            intent.putExtra("tag", media.mTag);
            intent.putExtra("disable_fallback", media.mDisableFallback);
        }
    }

    private static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Listeners hear only whether the launch worked in this stub. The Kwai SDK instead passes them
     * the response the Kuaishou app sends back once the user finishes.
     */
    private boolean report(BaseReq req, int errorCode, String errorMsg) {
        BaseResp resp = new BaseResp(errorCode, errorMsg, req);
        for (IKwaiAPIEventListener listener : listeners) {
            listener.onRespResult(resp);
        }
        return errorCode == ERR_OK;
    }
}
