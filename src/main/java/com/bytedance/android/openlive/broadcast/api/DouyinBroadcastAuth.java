/*
 * Forwards login, token refresh and account lookup to the IBroadcastAuth service, which is fetched
 * anew from BroadcastApiServiceManager on every call. If no service comes back, the call is
 * dropped and the callback, when one is given, receives onFailed with code 4.
 */
package com.bytedance.android.openlive.broadcast.api;

import android.app.Activity;

import com.bytedance.android.openlive.broadcast.DouyinBroadcastCallback;
import com.bytedance.android.openlive.broadcast.stub.dsapi.BroadcastApiServiceManager;

/**
 * 授权接口，在插件安装完成之后才可以调用，不然会失败。
 */
public class DouyinBroadcastAuth {

  /**
   * With a null callback a missing service is not reported at all, and the public methods still
   * skip the forwarded call.
   */
  private static IBroadcastAuth getBroadcastAuth(DouyinBroadcastCallback callback) {
    IBroadcastAuth authImpl = BroadcastApiServiceManager.getBroadcastAuth();
    if (authImpl == null && callback != null) {
      callback.onFailed(4, "BroadcastAuthService is null");
    }
    return authImpl;
  }

  public static void login(Activity activity,
      boolean requireDataScope,
      boolean defaultAgree,
      boolean requireGameLinkScope,
      DouyinBroadcastCallback callback) {
    IBroadcastAuth authImpl = getBroadcastAuth(callback);
    if (authImpl != null) {
      authImpl.login(activity, requireDataScope, defaultAgree, requireGameLinkScope, callback);
    }
  }

  public static void refreshToken(DouyinBroadcastCallback callback) {
    IBroadcastAuth authImpl = getBroadcastAuth(callback);
    if (authImpl != null) {
      authImpl.refreshToken(callback);
    }
  }

  public static void fetchAccountInfo(DouyinBroadcastCallback callback) {
    IBroadcastAuth authImpl = getBroadcastAuth(callback);
    if (authImpl != null) {
      authImpl.fetchAccountInfo(callback);
    }
  }
}
