/*
 * Adapts an `IBroadcastApi` call surface onto a `DSService`, so callers can use typed methods
 * while every call travels as a named `onInvoke` request. `fromService` wraps a service in the
 * private `Impl`, and each `Impl` method forwards its arguments under a fixed method-name string.
 * Methods that return data turn the raw invoke result into a response model through
 * `BroadcastJsonUtil.fromJson`. No mapping from a Java object back to a service is provided.
 */
package com.bytedance.android.openlive.broadcast.stub.dsapi.provider;

import android.app.Activity;

import com.bytedance.android.dy.sdk.api.service.BroadcastJsonUtil;
import com.bytedance.android.dy.sdk.api.service.DSService;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastBridge;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastParams;
import com.bytedance.android.openlive.broadcast.api.IBroadcastApi;
import com.bytedance.android.openlive.broadcast.api.model.CamType;
import com.bytedance.android.openlive.broadcast.api.model.EndLiveResp;
import com.bytedance.android.openlive.broadcast.api.model.LiveAngle;
import com.bytedance.android.openlive.broadcast.api.model.RoomStatusResp;
import com.bytedance.android.openlive.broadcast.api.model.SendStatusResp;
import com.bytedance.android.openlive.broadcast.stub.dsapi.BroadcastApiServiceManager;

import java.util.Map;

/**
 * Registered with the manager under the interface class and the name "IBroadcastApi", which the
 * base `Provider` constructor records together.
 */
public class BroadcastApiProvider extends BroadcastApiServiceManager.Provider {
    public BroadcastApiProvider() {
        super(IBroadcastApi.class, "IBroadcastApi");
    }

    @Override
    public Object fromService(DSService service) {
        // Wraps any service given, including null, so a null service only fails once a method on
        // the returned `Impl` is called.
        return new Impl(service);
    }

    @Override
    public DSService toService(Object java) {
        // Always null; this provider only converts from a service, never to one.
        return null;
    }

    /**
     * Holds one service for its lifetime, and every interface call is relayed through it with no
     * local state.
     */
    private static class Impl implements IBroadcastApi{

        private final DSService service;

        public Impl(DSService service) {
            this.service = service;
        }

        public void init(DouyinBroadcastParams params, Map<String, Object> callbackMap) {
            // Forwards `params` and `callbackMap` as they are, under the name "init".
            service.onInvoke("init",params,callbackMap);
        }

        @Override
        public void startBroadcastWithDialog(Activity activity, boolean isDebug, Map<String, String> params, LiveAngle angle, CamType camType, DouyinBroadcastBridge bridge) {
            // The angle and camera type are sent as their `value(...)` forms rather than as enum
            // objects, so the receiving side sees whatever those helpers return.
            service.onInvoke("startBroadcastWithDialog",activity,isDebug,params, LiveAngle.value(angle), CamType.value(camType),bridge);
        }

        @Override
        public void showBroadcastViewBg(Boolean isShowBg) {
            service.onInvoke("showBroadcastViewBg",isShowBg);
        }

        @Override
        public EndLiveResp turnOffBroadcast(String roomId) {
            // The invoke result is turned into an `EndLiveResp` by `fromJson`; the status and room
            // methods below follow the same pattern with their own response classes.
            return BroadcastJsonUtil.fromJson(service.onInvoke("turnOffBroadcast",roomId),EndLiveResp.class);
        }

        @Override
        public SendStatusResp pauseBroadcast(String roomId) {
            return BroadcastJsonUtil.fromJson(service.onInvoke("pauseBroadcast",roomId), SendStatusResp.class);
        }

        @Override
        public SendStatusResp resumeBroadcast(String roomId) {
            return BroadcastJsonUtil.fromJson(service.onInvoke("resumeBroadcast",roomId),SendStatusResp.class);
        }

        @Override
        public RoomStatusResp getRoomStatus(String roomId) {
            return BroadcastJsonUtil.fromJson(service.onInvoke("getRoomStatus",roomId),RoomStatusResp.class);
        }
    }

}
