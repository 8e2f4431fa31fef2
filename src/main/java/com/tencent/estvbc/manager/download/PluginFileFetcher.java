/*
 * Binds FileFetcher to the plugin zip: the local copy is FilePath.FILE_PLUGIN, the seed is the
 * asset estvbc-plugin.zip or the game-supplied pluginPath, and the version comes from
 * ESTUtil.getPluginVersion.
 */
package com.tencent.estvbc.manager.download;

import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.shadow.common.AuthBean;
import com.tencent.estvbc.utils.ESTUtil;
import com.tencent.estvbc.utils.FilePath;

import java.io.File;

public class PluginFileFetcher extends FileFetcher {
    @Override
    File localFile() {
        return FilePath.FILE_PLUGIN;
    }

    @Override
    String fileName() {
        return "estvbc-plugin.zip";
    }

    @Override
    String fromGameFilePath() {
        return InitData.getInstance().initParamBean.pluginPath;
    }

    @Override
    String updateCfg() {
        // Reads the plugin update config from InitData.authInfo, so the result depends on the auth
        // step having filled it before start runs.
        InitData initData = InitData.getInstance();
        AuthBean authBean = initData.authInfo;
        return ESTUtil.getCfg(authBean, "android_broadcasting_plugin_update_cfg");
    }

    @Override
    long getFileVersion(File file) {
        return ESTUtil.getPluginVersion(file);
    }
}
