package com.bytedance.android.openlive.broadcast.api.model;

/**
 * Stand-in for the Douyin broadcast SDK's BaseResponse: statusCode 0 is success, prompts the
 * message.
 */
public class BaseResponse {
    public int statusCode;
    public String prompts;
}
