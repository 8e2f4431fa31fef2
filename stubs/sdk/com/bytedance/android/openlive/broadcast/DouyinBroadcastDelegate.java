package com.bytedance.android.openlive.broadcast;

/**
 * Stand-in for the Douyin broadcast SDK's DouyinBroadcastDelegate: work the host does for the
 * plugin, answered through Callback.
 */
public interface DouyinBroadcastDelegate {
    void handle(Callback callback);

    interface Callback {
        void onSuccess();

        void onSuccess(String value);

        void onSuccess(Object value);

        void onSuccess(int type, String value);

        void onSuccess(int type, Object value);

        void onFailed(int code, String msg);

        void onFailed(String msg);
    }
}
