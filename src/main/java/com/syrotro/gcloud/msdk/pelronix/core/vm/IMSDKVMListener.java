package com.syrotro.gcloud.msdk.pelronix.core.vm;

/**
 * Hears from the script VM that MSDKScriptVMManager.loadVM starts: once when its modules are
 * loaded (or failed to), then each message the scripts send to Java.
 */
public interface IMSDKVMListener {
    void onVmInitComplete(boolean success, String msg);

    void onReceiveMessage(String msg);
}
