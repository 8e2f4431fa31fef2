package com.bytedance.android.openlive.broadcast.api;

import android.app.Activity;

import com.bytedance.android.openlive.broadcast.DouyinBroadcastCallback;
import com.bytedance.android.openlive.broadcast.api.model.AccountInfoResp;
import com.bytedance.android.openlive.broadcast.api.model.Token;

/**
 * Stand-in for the Douyin broadcast SDK's IBroadcastAuth: the Douyin account, implemented by the
 * plugin and reached through BroadcastApiServiceManager.getBroadcastAuth.
 */
public interface IBroadcastAuth {
    void login(Activity activity, boolean requireDataScope, boolean defaultAgree, boolean requireGameLinkScope, DouyinBroadcastCallback callback);

    AccountInfoResp getAccountInfo();

    void fetchAccountInfo(DouyinBroadcastCallback callback);

    void quitLogin();

    boolean isAuthorized();

    Token getAccessToken();

    void refreshToken(DouyinBroadcastCallback callback);
}
