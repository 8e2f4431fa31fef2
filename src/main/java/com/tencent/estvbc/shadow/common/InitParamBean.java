package com.tencent.estvbc.shadow.common;

/**
 * The game's init parameters, shared with the plugin. kaiboOpenId comes from the auth reply.
 */
public class InitParamBean {
    public String appId;
    public String wxAppId;
    public String gameVersion;
    public String partition;
    public String areaId;
    public String isDebug;
    public String accountType;
    public String openId;
    public String token;
    public String nickName;
    public String avatarUrl;
    public String userLevel;
    public String gameUid;
    public String model;
    public String sdkAppId;
    public String secretKey;
    public String gameid_v5;
    public String adultType;
    public String gameSdk;
    public String kaiboOpenId;
    public String pluginPath;
    public String skinPath;
}
