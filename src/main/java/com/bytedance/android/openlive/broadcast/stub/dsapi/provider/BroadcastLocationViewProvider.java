/*
 * Wraps a `DSService` as an `IBroadcastLocationView`, relaying `getView` and `release` to the
 * service by name. The service supplies the view object itself, and the wrapper only accepts it if
 * it really is an Android `View`.
 */
package com.bytedance.android.openlive.broadcast.stub.dsapi.provider;

import android.view.View;

import com.bytedance.android.dy.sdk.api.service.DSService;
import com.bytedance.android.openlive.broadcast.api.IBroadcastLocationView;
import com.bytedance.android.openlive.broadcast.stub.dsapi.BroadcastApiServiceManager;

public class BroadcastLocationViewProvider extends BroadcastApiServiceManager.Provider {
    public BroadcastLocationViewProvider() {
        super(IBroadcastLocationView.class, "IBroadcastLocationView");
    }

    @Override
    public Object fromService(DSService service) {
        // The service is wrapped without a null check.
        return new BroadcastLocationViewProvider.Impl(service);
    }

    @Override
    public DSService toService(Object java) {
        return null;
    }

    public static class Impl implements IBroadcastLocationView {
        private final DSService service;

        public Impl(DSService service) {
            this.service = service;
        }

        public View getView() {
            // An explicit empty array is passed as the varargs, the same as calling with no extra
            // arguments.
            Object result = this.service.onInvoke("getView", new Object[0]);
            // A non-`View` result, including null, becomes null, so callers must handle a missing
            // view.
            return result instanceof View ? (View) result : null;
        }

        public void release() {
            this.service.onInvoke("release", new Object[0]);
        }
    }

}
