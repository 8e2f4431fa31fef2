package com.tencent.estvbc.shadow.common;

/**
 * What the host shares with the plugin: the init results (filled by the init flow), the broadcast
 * state (set by the plugin), and the two callers between game, host and plugin. Written and read on
 * several threads, hence volatile.
 */
public class PluginDataHolder {
    private static final PluginDataHolder INSTANCE = new PluginDataHolder();

    public volatile InitParamBean initParam;
    public volatile LocalSwitchBean localSwitch;
    public volatile AuthBean authBean;
    public volatile String appConfig;
    public volatile TabConfigBean tabConfigBean;
    public volatile boolean shouldSpBroadcasting;
    public volatile String broadcastingProductId;
    public volatile String broadcastingEncoder;
    public volatile String kaiboOpenID;
    public volatile String productId;
    public volatile String recordParam;
    public volatile int broadcastingState;
    public volatile CommonInfo commonInfo;
    public volatile IGameCaller gameCaller;
    public volatile IHostCaller hostCaller;

    private PluginDataHolder() {
    }

    public static PluginDataHolder getInstance() {
        return INSTANCE;
    }
}
