/*
 * Abstract callback surface the host subclasses to react to the broadcast page's clicks and
 * live-room events and to answer its queries. The page drives everything through handle(), which
 * switches on a string key from CLICK, EVENT or FUNCTION. It parses JSON payloads into response
 * models where needed and then calls the matching overridable hook. Every hook has a no-op default
 * and canAttach defaults to false, so a subclass overrides only what it needs. Only the can_attach
 * key answers through the Callback.
 */
package com.bytedance.android.openlive.broadcast;

import android.app.Activity;

import com.bytedance.android.dy.sdk.api.DSTools;
import com.bytedance.android.dy.sdk.api.service.BroadcastJsonUtil;
import com.bytedance.android.openlive.broadcast.api.model.BaseResponse;
import com.bytedance.android.openlive.broadcast.api.model.ResumeLiveResp;
import com.bytedance.android.openlive.broadcast.api.model.StartLiveResp;

public abstract class DouyinBroadcastBridge {

    /**
     * function must be non-null, since a switch on a null String throws NullPointerException.
     * Unknown keys fall to default and are ignored.
     */
    public void handle(String function, Object params, Callback callback) {
        StartLiveResp startLiveResp = null;
        ResumeLiveResp resumeLiveResp = null;
        BaseResponse baseResponse = null;
        switch (function) {
            // 点击
            case CLICK.ON_MORE_CLICK:
                onMoreClick();
                break;

            case CLICK.ON_CLOSE_CLICK:
                onCloseClick();
                break;

            case CLICK.ON_CANCEL_CLICK:
                onCancelClick();
                break;
            // 事件
            case EVENT.ON_CREATE_RESULT:
                // When parsing yields null the hook is skipped, so malformed payloads never reach
                // the subclass.
                startLiveResp = BroadcastJsonUtil.fromJson(params, StartLiveResp.class);
                if (startLiveResp != null) {
                    onCreateResult(startLiveResp);
                }
                break;

            case EVENT.ON_CONTINUE_RESULT:
                resumeLiveResp = BroadcastJsonUtil.fromJson(params, ResumeLiveResp.class);
                if (resumeLiveResp != null) {
                    onContinueResult(resumeLiveResp);
                }
                break;

            case EVENT.ON_CLOSED:
                // params is stringified before parsing, e.g. Integer 3 becomes "3" and then 3.
                onClosed(DSTools.parseInt(String.valueOf(params)));
                break;

            case EVENT.ON_ERROR:
                baseResponse = BroadcastJsonUtil.fromJson(params, BaseResponse.class);
                if (baseResponse != null) {
                    // Only statusCode and prompts are forwarded from the parsed response.
                    onError(baseResponse.statusCode, baseResponse.prompts);
                }
                break;

            // 函数
            case FUNCTION.CAN_ATTACH:
                Activity parentActivity = null;
                // Params that are null or not an Activity return early, and the callback is never
                // called.
                if (params instanceof Activity) {
                    parentActivity = (Activity) params;
                }
                if (parentActivity == null) {
                    return;
                }
                boolean canAttach = canAttach(parentActivity);
                if (callback != null) {
                    // The boolean is boxed to Boolean for the Object-typed callback.
                    callback.onResult(canAttach);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 点击开播页右上角的“：”时的回调
     */
    public void onMoreClick() {
        // 开放默认的空实现
    }

    /**
     * 点击直播页左上角的“X”时的回调，通常需要弹窗提示用户确认是否结束直播了
     */
    public void onCloseClick() {
        // 开放默认的空实现
    }

    /**
     * 点击开播页左上角的“返回”时的回调，通常直接关闭开播页面
     */
    public void onCancelClick() {
        // 开放默认的空实现
    }

    /**
     * 直播间创建成功回调
     */
    public void onCreateResult(StartLiveResp liveInfo) {
        // 开放默认的空实现
    }

    /**
     * 直播继续回调
     */
    public void onContinueResult(ResumeLiveResp liveInfo) {
        // 开放默认的空实现
    }

    /**
     * 直播间关闭回调
     * @param code 关闭码
     */
    public void onClosed(int code) {
        // 开放默认的空实现
    }

    /**
     * 异常报错回调
     * @param code 错误码
     * @param msg  错误信息
     */
    public void onError(int code, String msg) {
        // 开放默认的空实现
    }

    /**
     * 判断是否可以拉起开播页
     */
    public boolean canAttach(Activity activity) {
        // With the default false, the page is refused unless a subclass overrides this.
        return false;
    }

    /**
     * Used only to return the can_attach answer.
     */
    public interface Callback {
        void onResult(Object arg);
    }

    /**
     * Key strings matched by handle(); these are package-private and not meant for subclasses.
     */
    interface CLICK {
        String ON_MORE_CLICK = "on_more_click";
        String ON_CLOSE_CLICK = "on_close_click";
        String ON_CANCEL_CLICK = "on_cancel_click";
    }

    interface EVENT {
        String ON_CREATE_RESULT = "on_create_result";
        String ON_CONTINUE_RESULT = "on_continue_result";
        String ON_CLOSED = "on_closed";
        String ON_ERROR = "on_error";
    }

    interface FUNCTION {
        String CAN_ATTACH = "can_attach";
    }
}
