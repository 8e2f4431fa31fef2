package com.bytedance.android.openlive.broadcast.api.model;

/**
 * Stand-in for the Douyin broadcast SDK's AccountInfoResp: the signed-in Douyin user.
 */
public class AccountInfoResp extends BaseResponse {
    public String nickName;
    public String avatarThumb;
    public String avatarMedium;
    public String avatarLarge;
}
