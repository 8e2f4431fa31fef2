package com.bytedance.sdk.open.aweme.base;

/**
 * Stand-in for the Douyin open SDK's media holder: one of VideoObject, ImageObject, MixObject or
 * MicroAppObject.
 */
public class MediaContent {
    public Object mMediaObject;

    public MediaContent() {
    }

    public MediaContent(Object mediaObject) {
        mMediaObject = mediaObject;
    }
}
