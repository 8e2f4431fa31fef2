package com.syrotro.gcloud.msdk.api.tools;

/**
 * Observer handed to the native tools module through MSDKTools.setToolsObserver; the native side
 * calls it back.
 */
public interface MSDKToolsObserver {
}
