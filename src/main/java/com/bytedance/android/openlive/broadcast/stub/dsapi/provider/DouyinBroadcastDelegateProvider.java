/*
 * Publishes a local `DouyinBroadcastDelegate` as a `DSService` with one "handle" function. When
 * that function is invoked, its first argument is turned into a `DouyinBroadcastDelegate.Callback`
 * through `BroadcastApiServiceManager.get`, and the callback is passed to `delegate.handle`. The
 * reverse mapping from a service is not provided.
 */
package com.bytedance.android.openlive.broadcast.stub.dsapi.provider;

import com.bytedance.android.dy.sdk.api.service.DSService;
import com.bytedance.android.dy.sdk.api.service.DSServiceFunction;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastDelegate;
import com.bytedance.android.openlive.broadcast.stub.dsapi.BroadcastApiServiceManager;

public class DouyinBroadcastDelegateProvider extends BroadcastApiServiceManager.Provider {
    public DouyinBroadcastDelegateProvider() {
        super(DouyinBroadcastDelegate.class, "DouyinBroadcastDelegate");
    }

    @Override
    public Object fromService(DSService service) {
        // Always null; delegates are only exposed outward.
        return null;
    }

    @Override
    public DSService toService(Object java) {
        // Null or a non-delegate object produces no service.
        if (!(java instanceof DouyinBroadcastDelegate)){
            return null;
        }
        DouyinBroadcastDelegate delegate=(DouyinBroadcastDelegate)java;
        DSService service=new DSService(getServiceName());
        // The single "handle" function is registered before the service is returned, so callers
        // always receive it ready to use.
        BroadcastApiServiceManager.register(service,"handle",new Handle(delegate));

        return service;

    }

    /**
     * Takes no method name or data; its only input is the callback in the first position.
     */
    private static class Handle extends DSServiceFunction{

        private final DouyinBroadcastDelegate delegate;

        private Handle(DouyinBroadcastDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object onInvoke(Object... params) {

            DouyinBroadcastDelegate.Callback callback = null;

            if(params.length>0) {
               // The first argument goes to `get` without a type check, so whatever it holds
               // decides whether a callback comes back.
               callback= BroadcastApiServiceManager.get(DouyinBroadcastDelegate.Callback.class,params[0]);
            }

            // The delegate runs only when both the delegate and the resolved callback are present;
            // otherwise the call does nothing and returns null.
            if(delegate!=null && callback!=null) {
                delegate.handle(callback);
            }

            return null;
        }
    }

}
