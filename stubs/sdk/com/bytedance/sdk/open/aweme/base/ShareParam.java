package com.bytedance.sdk.open.aweme.base;

/**
 * Stand-in for the Douyin open SDK's share parameters: the title.
 */
public class ShareParam {
    public TitleObject titleObject;
}
