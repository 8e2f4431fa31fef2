/*
 * Mutable singleton holding the fields for SDK initialization, from init parameters and
 * environment to auth info, plugin and skin files with their versions, tab and switch config, and
 * broadcasting settings. InitStarter passes this same instance to its task flow as the shared data
 * object, and the result handed back to FlowTaskResult is typed as InitData.
 */
package com.tencent.estvbc.manager;

import com.tencent.estvbc.shadow.common.AuthBean;
import com.tencent.estvbc.shadow.common.InitParamBean;
import com.tencent.estvbc.shadow.common.LocalSwitchBean;
import com.tencent.estvbc.shadow.common.TabConfigBean;

import java.io.File;

public class InitData {
    private static final String TAG = "InitData";

    /**
     * Lazy holder: the instance is created on the first getInstance call, and class initialization
     * keeps it unique.
     */
    private static class Holder {
        private static final InitData INSTANCE = new InitData();
    }

    public InitParamBean initParamBean;
    public int envId;
    public File libraryDir;
    public AuthBean authInfo;
    public File pluginZipFile;
    public long pluginVersion;
    public String appConfig;
    public String msdkParam;
    public File skinFilePath;
    public long skinVersion;
    public TabConfigBean tabConfigBean;
    public LocalSwitchBean localSwitch;
    public String broadcastingEncoder;
    public String broadcastingProductId;
    public boolean shouldSpBroadcasting;

    public static InitData getInstance() {
        return InitData.Holder.INSTANCE;
    }
}
