package com.syrotro.gcloud.msdk.core;

import com.syrotro.gcloud.msdk.api.MSDKRet;

/**
 * Callback of an inner asynchronous call: onNotify gets the data, onResult a failure.
 */
public abstract class MSDKInnerCallback<T> {
    /**
     * The sequence id of the call this callback belongs to, for log lines; none by default.
     */
    public String getInvokeSeqId() {
        return "";
    }

    public abstract void onNotify(T result);

    public abstract void onResult(MSDKRet ret);
}
