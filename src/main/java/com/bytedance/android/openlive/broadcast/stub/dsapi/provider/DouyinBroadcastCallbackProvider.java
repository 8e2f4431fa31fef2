/*
 * Publishes a local `DouyinBroadcastCallback` as a `DSService` with three named functions:
 * "onSuccess", "onUpdate" and "onFailed". Each function holds the same callback and unpacks its
 * positional arguments into the typed callback method. Arguments that are missing or of the wrong
 * type fall back to defaults, 0 for numbers and null for strings, instead of failing.
 * `fromService` is not supported and returns null.
 */
package com.bytedance.android.openlive.broadcast.stub.dsapi.provider;

import com.bytedance.android.dy.sdk.api.service.DSService;
import com.bytedance.android.dy.sdk.api.service.DSServiceFunction;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastCallback;
import com.bytedance.android.openlive.broadcast.stub.dsapi.BroadcastApiServiceManager;

public class DouyinBroadcastCallbackProvider extends BroadcastApiServiceManager.Provider {
    public DouyinBroadcastCallbackProvider() {
        super(DouyinBroadcastCallback.class, "DouyinBroadcastCallback");
    }

    @Override
    public Object fromService(DSService service) {
        // Always null; callbacks only travel from Java to the service side.
        return null;
    }

    @Override
    public DSService toService(Object java) {
        // A non-callback or null argument yields no service, so nothing is registered.
        if (!(java instanceof DouyinBroadcastCallback)) {
            return null;
        }
        DouyinBroadcastCallback callback = (DouyinBroadcastCallback) java;
        // All three functions are registered on one service named "DouyinBroadcastCallback", so a
        // single service object covers every callback outcome.
        DSService service = new DSService(getServiceName());
        BroadcastApiServiceManager.register(service, "onSuccess", new OnSuccess(callback));
        BroadcastApiServiceManager.register(service, "onUpdate", new OnUpdate(callback));
        BroadcastApiServiceManager.register(service, "onFailed", new OnFailed(callback));

        return service;
    }


    /**
     * Ignores every argument it receives and simply signals success.
     */
    private static class OnSuccess extends DSServiceFunction {

        private final DouyinBroadcastCallback callback;

        private OnSuccess(DouyinBroadcastCallback callback) {
            this.callback = callback;
        }

        @Override
        public Object onInvoke(Object... params) {

            // A null callback makes each of these functions a no-op that still returns null.
            if (callback != null) {
                callback.onSuccess();
            }
            return null;
        }
    }

    private static class OnUpdate extends DSServiceFunction {

        private final DouyinBroadcastCallback callback;

        private OnUpdate(DouyinBroadcastCallback callback) {
            this.callback = callback;
        }

        @Override
        public Object onInvoke(Object... params) {

            // The status defaults to 0 unless the first argument is an `Integer`; for example, (2,
            // "x") gives `onUpdate(2, "x")`, but ("2", "x") gives `onUpdate(0, "x")`.
            int status = 0;
            if (params.length > 0 && params[0] instanceof Integer) {
                status = (int) params[0];
            }

            String data = null;
            // A non-string second argument, such as a number, is treated as no data (null), not
            // converted.
            if (params.length > 1 && params[1] instanceof String) {
                data = (String) params[1];
            }

            if (callback != null) {
                callback.onUpdate(status, data);
            }
            return null;
        }
    }

    /**
     * Unpacks the failure the same way `OnUpdate` does: (-1, "err") gives `onFailed(-1, "err")`,
     * and no arguments at all gives `onFailed(0, null)`.
     */
    private static class OnFailed extends DSServiceFunction {

        private final DouyinBroadcastCallback callback;

        private OnFailed(DouyinBroadcastCallback callback) {
            this.callback = callback;
        }

        @Override
        public Object onInvoke(Object... params) {

            int code = 0;

            if (params.length > 0 && params[0] instanceof Integer) {
                code = (int) params[0];
            }

            String message = null;
            if (params.length > 1 && params[1] instanceof String) {
                message = (String) params[1];
            }

            if (callback != null) {
                callback.onFailed(code, message);
            }
            return null;
        }
    }
}
