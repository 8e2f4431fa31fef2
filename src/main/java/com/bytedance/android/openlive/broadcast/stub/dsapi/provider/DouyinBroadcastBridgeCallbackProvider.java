/*
 * Lets a remote `DSService` act as a `DouyinBroadcastBridge.Callback`: `fromService` wraps it, and
 * `onResult` forwards the data to the service under the name "onResult". A null service gives a
 * null callback.
 */
package com.bytedance.android.openlive.broadcast.stub.dsapi.provider;

import com.bytedance.android.dy.sdk.api.service.DSService;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastBridge;
import com.bytedance.android.openlive.broadcast.stub.dsapi.BroadcastApiServiceManager;

public class DouyinBroadcastBridgeCallbackProvider extends BroadcastApiServiceManager.Provider {
    public DouyinBroadcastBridgeCallbackProvider() {
        super(DouyinBroadcastBridge.Callback.class, "DouyinBroadcastBridge.Callback");
    }

    @Override
    public Object fromService(DSService service) {
        // Null maps to null, so a bridge call with no usable service receives no callback object.
        return service == null ? null : new Impl(service);
    }

    @Override
    public DSService toService(Object java) {
        return null;
    }

    private static class Impl implements DouyinBroadcastBridge.Callback {

        private final DSService service;

        public Impl(DSService service) {
            this.service = service;
        }

        @Override
        public void onResult(Object data) {
            // The data object is passed through untouched, whatever its type.
            service.onInvoke("onResult", data);
        }
    }
}
