/*
 * Lets a `DSService` act as a `DouyinBroadcastDelegate.Callback`, turning each callback overload
 * into an "onSuccess" or "onFailed" invoke. Each call sends a type or code first and then an
 * optional value. Overloads without that number fill in a fixed default: type 1 for success and
 * code 0 for failure.
 */
package com.bytedance.android.openlive.broadcast.stub.dsapi.provider;

import com.bytedance.android.dy.sdk.api.service.DSService;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastDelegate;
import com.bytedance.android.openlive.broadcast.stub.dsapi.BroadcastApiServiceManager;

public class DouyinBroadcastDelegateCallbackProvider extends BroadcastApiServiceManager.Provider {
    public DouyinBroadcastDelegateCallbackProvider() {
        super(DouyinBroadcastDelegate.Callback.class, "DouyinBroadcastDelegate.Callback");
    }

    @Override
    public Object fromService(DSService service) {
        // A null service gives a null callback; the delegate provider skips `handle` when it gets
        // one.
        return service == null ? null : new Impl(service);
    }

    @Override
    public DSService toService(Object java) {
        return null;
    }

    private static class Impl implements DouyinBroadcastDelegate.Callback {

        private final DSService service;

        public Impl(DSService service) {
            this.service = service;
        }

        @Override
        public void onSuccess() {
            // With no type or value given, this sends type 1 alone.
            service.onInvoke("onSuccess",1);
        }

        @Override
        public void onSuccess(String value) {
            // The string and object forms without a type both send type 1 ahead of the value, so
            // the receiver cannot tell them apart from a typed call with type 1.
            service.onInvoke("onSuccess",1,value);
        }

        @Override
        public void onSuccess(Object value) {
            service.onInvoke("onSuccess",1,value);
        }

        @Override
        public void onSuccess(int type, String value) {
            // Typed overloads send the caller's type unchanged, for example `onSuccess(3, "v")`
            // becomes ("onSuccess", 3, "v").
            service.onInvoke("onSuccess",type,value);
        }

        @Override
        public void onSuccess(int type, Object value) {
            service.onInvoke("onSuccess",type,value);
        }

        @Override
        public void onFailed(int code, String msg) {
            service.onInvoke("onFailed",code,msg);
        }

        @Override
        public void onFailed(String msg) {
            // Without a code, failures are sent with code 0, the same as `onFailed(0, msg)`.
            service.onInvoke("onFailed",0,msg);
        }
    }
}
