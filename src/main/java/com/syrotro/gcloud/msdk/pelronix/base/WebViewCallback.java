package com.syrotro.gcloud.msdk.pelronix.base;

/**
 * The game's receiver of web view events, set with WebViewUtils.setCallback: messages from the
 * in-app browser (through WebViewIPCActivity) and events of the embedded web view.
 */
public interface WebViewCallback {
    void handlerIPCMsg(int msgType, int observerId, String jsonMsg, String seqId);

    void embedwebviewCallback(int observerId, String retJson, String seqId);
}
