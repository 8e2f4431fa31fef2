package com.kwai.opensdk.sdk.model.postshare;

import com.kwai.opensdk.sdk.model.base.BaseReq;

/**
 * Stand-in for the Kwai open SDK's MultiMediaClip command.
 */
public class MultiMediaClip {
    public static class Req extends BaseReq {
        public PostShareMediaInfo mediaInfo;
    }
}
