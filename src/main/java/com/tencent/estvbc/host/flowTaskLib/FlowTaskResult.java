package com.tencent.estvbc.host.flowTaskLib;

/**
 * Outcome of a flow, delivered on the main thread.
 */
public interface FlowTaskResult<T> {
    void onResult(T data);

    void onError(int code, String msg);

    /**
     * The code of each failing step, as the game receives it in errorCode: -1 for an unexpected
     * exception, then 1 to 10 in the order of the init flow.
     */
    enum ErrCode {
        ERRCODE_UNKNOWN_FAILED(-1),
        ERRCODE_PLATFORM_VERIFY_FAILED(1),
        ERRCODE_PREPARE_FAILED(2),
        ERRCODE_AUTH_REQUEST_FAILED(3),
        ERRCODE_AUTH_SWITCH_CLOSED(4),
        ERRCODE_TAB_REQUEST_FAILED(5),
        ERRCODE_PLUGIN_DOWNLOAD_FAILED(6),
        ERRCODE_SKIN_DOWNLOAD_FAILED(7),
        ERRCODE_SKIN_PARSE_FAILED(8),
        ERRCODE_SHADOW_PREPARE_FAILED(9),
        ERRCODE_SHADOW_PRELOAD_FAILED(10);

        private final int value;

        ErrCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
