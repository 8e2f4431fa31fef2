package com.bytedance.android.dy.sdk.api.c2card;

/**
 * Stand-in for the Douyin SDK's C2CardClickListener; the code calls none of its members.
 */
public interface C2CardClickListener {
}
