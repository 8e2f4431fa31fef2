package com.kwai.opensdk.sdk.openapi;

import com.kwai.opensdk.sdk.model.base.BaseResp;

/**
 * Stand-in for the Kwai open SDK's result listener.
 */
public interface IKwaiAPIEventListener {
    void onRespResult(BaseResp resp);
}
