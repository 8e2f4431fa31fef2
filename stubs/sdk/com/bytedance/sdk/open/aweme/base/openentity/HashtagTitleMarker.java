package com.bytedance.sdk.open.aweme.base.openentity;

/**
 * Stand-in for the Douyin open SDK's hashtag marker: a hashtag name and where it starts in the
 * title.
 */
public class HashtagTitleMarker {
    public String name;
    public int start;
}
