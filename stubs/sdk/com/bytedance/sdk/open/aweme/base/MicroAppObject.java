package com.bytedance.sdk.open.aweme.base;

/**
 * Stand-in for the Douyin open SDK's mini-app card.
 */
public class MicroAppObject {
    public String appId;
    public String title;
    public String path;
    public String query;
    public String imageId;
}
