package com.tencent.estvbc.shadow.common;

/**
 * Values of the finished init that the plugin reads.
 */
public class CommonInfo {
    public String msdk_params;
    public String pluginVersion;
    public String skinVersion;
    public String skinPath;
    public String httpHost;
    public int envId;
}
