package com.kwai.opensdk.sdk.model.postshare;

import com.kwai.opensdk.sdk.model.base.BaseReq;

/**
 * Stand-in for the Kwai open SDK's SinglePicturePublish command.
 */
public class SinglePicturePublish {
    public static class Req extends BaseReq {
        public PostShareMediaInfo mediaInfo;
    }
}
