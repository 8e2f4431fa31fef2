/*
 * Receives the outcome of SDK initialisation as one MSDKRet.
 */
package com.syrotro.gcloud.msdk.pelronix.core;

import com.syrotro.gcloud.msdk.api.MSDKRet;

public interface MSDKInitObserver {
    void onInitCompleteNotify(MSDKRet ret);
}
