/*
 * Implements IFriend by recording share, sendMessage, addFriend and queryFriends calls as lines in
 * the shared TestPlugins.calls list, so tests can check what was forwarded. The two boolean
 * queries answer by fixed rules.
 */
package com.syrotro.gcloud.msdk.pelronix.friend;

import com.syrotro.gcloud.msdk.TestPlugins;
import com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.syrotro.gcloud.msdk.core.friend.IFriend;

public class TestFriend implements IFriend {
    private final String platform;

    public TestFriend(String platform) {
        this.platform = platform;
    }

    /**
     * Only method ID 1 counts as supported, whatever the sub-method or platform.
     */
    public boolean isBackendSupported(int methodID, int subMethodID, String userPlatform) { return methodID == 1; }
    /**
     * Unlike sendMessage and addFriend, the share line also records the constructor's platform and
     * the retCode.
     */
    public void share(MSDKFriendReqInfo info, String userPlatform, int retCode) { TestPlugins.calls.add("share " + info.seqID + " " + platform + " " + retCode); }
    public void sendMessage(MSDKFriendReqInfo info, String userPlatform, int retCode) { TestPlugins.calls.add("sendMessage " + info.seqID); }
    public void addFriend(MSDKFriendReqInfo info, String userPlatform, int retCode) { TestPlugins.calls.add("addFriend " + info.seqID); }
    public void queryFriends(String openId, int friendType, int addedFlag, boolean doNewShare, String p, String extInfo) {
        TestPlugins.calls.add("queryFriends " + openId + " " + friendType + " " + extInfo);
    }
    /**
     * True only for retCode 0.
     */
    public boolean needOpenid2Uid(int retCode, MSDKFriendReqInfo info, String userPlatform) { return retCode == 0; }
}
