package com.tencent.estvbc.shadow.common;

/**
 * Local debug switches, read from the debug config provider and the in-game debug file. Every
 * override applies only while Debug is on.
 */
public class LocalSwitchBean {
    public boolean Debug;
    public boolean isUseTestIP;
    public boolean isPluginLocalUpdate;
    public boolean isSkinLocalUpdate;
    public int environment;
    public String msdkParam;
    public String broadcastingEncoder;
    public String customOpenid;
    public String customUid;
    public String sdkAppId;
    public String secretKey;
    public String nickname;

    /**
     * The secret key is left out, so the bean can be logged.
     */
    @Override
    public String toString() {
        return "LocalSwitchBean{Debug=" + Debug + ", isUseTestIP=" + isUseTestIP
                + ", isPluginLocalUpdate=" + isPluginLocalUpdate + ", isSkinLocalUpdate=" + isSkinLocalUpdate
                + ", environment=" + environment + ", msdkParam=" + msdkParam
                + ", broadcastingEncoder=" + broadcastingEncoder + ", customOpenid=" + customOpenid
                + ", customUid=" + customUid + ", sdkAppId=" + sdkAppId + ", nickname=" + nickname + "}";
    }
}
