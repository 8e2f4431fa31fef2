package com.bytedance.android.openlive.broadcast.api.model;

/**
 * Stand-in for the Douyin broadcast SDK's SendStatusResp.
 */
public class SendStatusResp extends BaseResponse {
}
