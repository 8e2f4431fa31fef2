package com.bytedance.android.openlive.broadcast.api.model;

/**
 * Stand-in for the Douyin broadcast SDK's StartLiveResp: the room a broadcast was created in.
 */
public class StartLiveResp extends BaseResponse {
    public String openRoomId;
    public String rtmpPushUrl;
    public String extraParams;
}
