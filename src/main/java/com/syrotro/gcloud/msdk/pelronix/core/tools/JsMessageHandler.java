package com.syrotro.gcloud.msdk.pelronix.core.tools;

/**
 * Takes each message that Java sends to the JS side.
 */
public interface JsMessageHandler {
    void onSendMsg(String msg);
}
