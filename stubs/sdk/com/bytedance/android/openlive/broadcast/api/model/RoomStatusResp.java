package com.bytedance.android.openlive.broadcast.api.model;

/**
 * Stand-in for the Douyin broadcast SDK's RoomStatusResp.
 */
public class RoomStatusResp extends BaseResponse {
}
