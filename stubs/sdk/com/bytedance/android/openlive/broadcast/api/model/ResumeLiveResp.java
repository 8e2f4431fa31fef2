package com.bytedance.android.openlive.broadcast.api.model;

/**
 * Stand-in for the Douyin broadcast SDK's ResumeLiveResp: the live room a broadcast continues in.
 */
public class ResumeLiveResp extends BaseResponse {
    public String openRoomId;
    public String pushUrl;
    public String extraParams;
}
