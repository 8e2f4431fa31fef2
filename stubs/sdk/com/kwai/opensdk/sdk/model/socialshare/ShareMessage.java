package com.kwai.opensdk.sdk.model.socialshare;

import com.kwai.opensdk.sdk.model.base.BaseReq;

/**
 * Stand-in for the Kwai open SDK's ShareMessage command.
 */
public class ShareMessage {
    public static class Req extends BaseReq {
        public KwaiMediaMessage message;
    }
}
