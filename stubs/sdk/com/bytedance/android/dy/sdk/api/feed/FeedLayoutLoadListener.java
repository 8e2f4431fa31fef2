package com.bytedance.android.dy.sdk.api.feed;

/**
 * Stand-in for the Douyin SDK's FeedLayoutLoadListener; the code calls none of its members.
 */
public interface FeedLayoutLoadListener {
}
