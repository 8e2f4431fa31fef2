/*
 * Exposes `IBroadcastAuth` login and token operations by relaying each call to a `DSService` under
 * a fixed method name. `fromService` builds the relaying `Impl` only for a non-null service.
 * Callback-style methods pass the `DouyinBroadcastCallback` object straight into `onInvoke`.
 * Value-returning methods either convert the raw result with `BroadcastJsonUtil.fromJson` or check
 * its runtime type.
 */
package com.bytedance.android.openlive.broadcast.stub.dsapi.provider;

import android.app.Activity;

import com.bytedance.android.dy.sdk.api.service.BroadcastJsonUtil;
import com.bytedance.android.dy.sdk.api.service.DSService;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastCallback;
import com.bytedance.android.openlive.broadcast.api.IBroadcastAuth;
import com.bytedance.android.openlive.broadcast.api.model.AccountInfoResp;
import com.bytedance.android.openlive.broadcast.api.model.Token;
import com.bytedance.android.openlive.broadcast.stub.dsapi.BroadcastApiServiceManager;

public class BroadcastAuthProvider extends BroadcastApiServiceManager.Provider {
    public BroadcastAuthProvider() {
        super(IBroadcastAuth.class, "IBroadcastAuth");
    }

    @Override
    public Object fromService(DSService service) {
        // A null service yields null instead of an `Impl`, so the caller never holds a wrapper
        // with nothing behind it.
        if (service!=null) {
            return new Impl(service);
        }
        return null;
    }

    @Override
    public DSService toService(Object java) {
        // Always null; auth is only consumed from a service, not published as one.
        return null;
    }

    private static class Impl implements IBroadcastAuth {
        private final DSService service;

        public Impl(DSService service) {
            this.service = service;
        }

        public void login(final Activity activity, final boolean auth, final boolean enableFan, final boolean enableLandscape, final DouyinBroadcastCallback callback) {
            // All four flags and the callback go through in this order, so the receiving side must
            // read them by position.
            service.onInvoke("login",activity,auth,enableFan,enableLandscape,callback);
        }


        public AccountInfoResp getAccountInfo() {
            // Called with no arguments besides the name; the result is converted into
            // `AccountInfoResp`.
            return BroadcastJsonUtil.fromJson(service.onInvoke("getAccountInfo"),AccountInfoResp.class);
        }

        public void fetchAccountInfo(final DouyinBroadcastCallback callback) {
            service.onInvoke("fetchAccountInfo",callback);
        }

        public void quitLogin() {
            service.onInvoke("quitLogin");
        }

        public boolean isAuthorized() {
            // The result type is not guaranteed by the service, so it is checked before unboxing.
            Object result=service.onInvoke("isAuthorized");

            // Anything other than a `Boolean` (null, a string, a number) counts as not authorized,
            // so this method never throws on an odd result.
            if (result instanceof Boolean) {
                return (Boolean) result;
            }

            return false;
        }

        public Token getAccessToken() {
            // The access token comes back raw and is converted into a `Token` the same way as the
            // account info.
            return BroadcastJsonUtil.fromJson(service.onInvoke("getAccessToken"),Token.class);
        }

        public void refreshToken(final DouyinBroadcastCallback callback) {
            service.onInvoke("refreshToken", callback);
        }
    }

}
