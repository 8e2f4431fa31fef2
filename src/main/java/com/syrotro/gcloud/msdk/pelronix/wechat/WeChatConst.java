/*
 * Shared constants for the WeChat channel: login scope strings, channel names and id, method keys,
 * and the config section and key from which WeChatAgentActivity reads the app id through
 * ConfigManager.
 */
package com.syrotro.gcloud.msdk.pelronix.wechat;

public class WeChatConst {
    public static final String WECHAT_DEFAULT_SCOPE = "snsapi_userinfo,snsapi_friend,snsapi_message";
    public static final String WECHAT_LOGIN_SCOPE = "snsapi_login";
    public static final String WECHAT_LOGIN_SCOPE_TDI = "snsapi_channels_livestream";
    public static final String MSDK_WECHAT_LOGIN = "WeChatLogin";
    public static final String MSDK_WECHAT_FRIEND = "WeChatFriend";
    public static final String MSDK_WECHAT_GROUP = "WeChatGroup";
    public static final int MSDK_WECHAT_CHANNEL_ID = 1;
    public static final String MSDK_WECHAT_CHANNEL = "WeChat";
    public static final String MSDK_WECHAT_METHOD_ID = "methodID";
    public static final String MSDK_WECHAT_METHOD = "method";
    /**
     * Unlike the rest, these two are not final and can be reassigned at runtime.
     */
    public static String MSDK_WECHAT_CONFIG_SECTION = "微信渠道配置";
    public static String MSDK_WECHAT_APP_ID = "WECHAT_APP_ID";
}
