/*
 * Contract a friend plugin implements. The share, message and add-friend calls each take the
 * request, the user's platform and a return code. queryFriends fetches a list by openId and flags,
 * and two boolean methods answer backend support and needOpenid2Uid.
 */
package com.syrotro.gcloud.msdk.core.friend;

import com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo;

/**
 * Implemented by a friend plugin, com.syrotro.gcloud.msdk.pelronix.friend.&lt;type&gt;Friend.
 */
public interface IFriend {
    boolean isBackendSupported(int methodID, int subMethodID, String userPlatform);

    void share(MSDKFriendReqInfo info, String userPlatform, int retCode);

    void sendMessage(MSDKFriendReqInfo info, String userPlatform, int retCode);

    void addFriend(MSDKFriendReqInfo info, String userPlatform, int retCode);

    void queryFriends(String openId, int friendType, int addedFlag, boolean doNewShare, String platform, String extInfo);

    boolean needOpenid2Uid(int retCode, MSDKFriendReqInfo info, String userPlatform);
}
