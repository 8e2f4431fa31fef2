package com.bytedance.android.openlive.broadcast.api.model;

/**
 * Stand-in for the Douyin broadcast SDK's Token; expireAt is in epoch milliseconds.
 */
public class Token {
    public String openId;
    public String accessToken;
    public long expireAt;
}
