package com.bytedance.android.openlive.broadcast;

/**
 * Stand-in for the Douyin broadcast SDK's DouyinBroadcastCallback: the result of an SDK call.
 * Every event does nothing unless the caller overrides it.
 */
public class DouyinBroadcastCallback<T> {
    public DouyinBroadcastCallback() {
    }

    public void onSuccess() {
    }

    public void onFailed(int code, String msg) {
    }

    public void onUpdate(int code, String msg) {
    }
}
