package com.bytedance.android.openlive.broadcast.api.model;

/**
 * Stand-in for the Douyin broadcast SDK's EndLiveResp.
 */
public class EndLiveResp extends BaseResponse {
}
