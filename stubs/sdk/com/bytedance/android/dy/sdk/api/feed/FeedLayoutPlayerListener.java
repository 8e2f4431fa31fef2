package com.bytedance.android.dy.sdk.api.feed;

/**
 * Stand-in for the Douyin SDK's FeedLayoutPlayerListener; the code calls none of its members.
 */
public interface FeedLayoutPlayerListener {
}
