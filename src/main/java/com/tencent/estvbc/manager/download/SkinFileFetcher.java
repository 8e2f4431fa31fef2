/*
 * Binds FileFetcher to the skin file: the local copy is FilePath.FILE_SKIN, the seed is the asset
 * est.skin or the game-supplied skinPath, and the version comes from ESTUtil.getSkinVersion.
 */
package com.tencent.estvbc.manager.download;

import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.shadow.common.AuthBean;
import com.tencent.estvbc.utils.ESTUtil;
import com.tencent.estvbc.utils.FilePath;

import java.io.File;

public class SkinFileFetcher extends FileFetcher {
    @Override
    File localFile() {
        return FilePath.FILE_SKIN;
    }

    @Override
    String fileName() {
        return "est.skin";
    }

    @Override
    String fromGameFilePath() {
        return InitData.getInstance().initParamBean.skinPath;
    }

    @Override
    String updateCfg() {
        // Reads the skin update config from InitData.authInfo, which the auth step fills before
        // start is meant to run.
        InitData initData = InitData.getInstance();
        AuthBean authBean = initData.authInfo;
        return ESTUtil.getCfg(authBean, "android_skin_update_cfg");
    }

    @Override
    long getFileVersion(File file) {
        return ESTUtil.getSkinVersion(file);
    }
}
