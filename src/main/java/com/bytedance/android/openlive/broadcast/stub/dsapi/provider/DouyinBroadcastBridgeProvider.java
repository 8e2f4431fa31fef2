/*
 * Publishes a local `DouyinBroadcastBridge` as a `DSService` with a single function, "handle". The
 * function unpacks positional arguments (method name, data, optional callback) and calls
 * `bridge.handle`. The callback argument is turned into a typed `Callback` through
 * `BroadcastApiServiceManager.get`. Only this direction is supported; `fromService` gives null.
 */
package com.bytedance.android.openlive.broadcast.stub.dsapi.provider;

import com.bytedance.android.dy.sdk.api.service.DSService;
import com.bytedance.android.dy.sdk.api.service.DSServiceFunction;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastBridge;
import com.bytedance.android.openlive.broadcast.stub.dsapi.BroadcastApiServiceManager;

public class DouyinBroadcastBridgeProvider extends BroadcastApiServiceManager.Provider {
    public DouyinBroadcastBridgeProvider() {
        super(DouyinBroadcastBridge.class, "DouyinBroadcastBridge");
    }

    @Override
    public Object fromService(DSService service) {
        // Always null; a bridge is only offered to the service side, never rebuilt from it.
        return null;
    }

    @Override
    public DSService toService(Object java) {
        // Anything that is not a bridge, including null, produces no service.
        if (!(java instanceof DouyinBroadcastBridge)){
            return null;
        }
        DouyinBroadcastBridge bridge=(DouyinBroadcastBridge)java;
        // The service takes the name given to the constructor, "DouyinBroadcastBridge", and is
        // given its one "handle" function before being returned.
        DSService service=new DSService(getServiceName());
        BroadcastApiServiceManager.register(service,"handle",new Handle(bridge));

        return service;
    }

    private static class Handle extends DSServiceFunction{

        private final DouyinBroadcastBridge bridge;

        private Handle(DouyinBroadcastBridge bridge) {
            this.bridge = bridge;
        }

        @Override
        public Object onInvoke(Object... params) {

            String methodName = null;
            // A missing or non-string first argument means there is no method to route, so the
            // call is dropped and returns null.
            if(params.length>0 && params[0] instanceof String) {
                methodName = (String) params[0];
            }

            if(methodName==null) {
                return null;
            }

            Object data=null;

            // Data is optional and can be of any type; with only a name given, it stays null.
            if(params.length>1) {
                data=params[1];
            }

            DouyinBroadcastBridge.Callback callback=null;
            // The third argument is used only if it already is a `Callback`, and it is then passed
            // through the manager's `get` for that type. For example, arguments ("m", d, cb) lead
            // to `bridge.handle("m", d, <result of get>)`, while ("m", d) gives a null callback.
            if(params.length>2 && params[2] instanceof DouyinBroadcastBridge.Callback) {
               callback= BroadcastApiServiceManager.get(DouyinBroadcastBridge.Callback.class,params[2]);
            }

            // The call always returns null, so the service side gets no result back from the
            // bridge.
            if(bridge !=null) {
                bridge.handle(methodName,data,callback);
            }

            return null;
        }
    }

}
