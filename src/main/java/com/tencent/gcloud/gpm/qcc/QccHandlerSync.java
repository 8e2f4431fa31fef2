package com.tencent.gcloud.gpm.qcc;

import android.content.Context;

import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.FileUtil;

/**
 * Judges at once from the QCC files, past the cache. With no file in place yet the app's asset
 * QCC_&lt;appId&gt; is taken in first.
 */
public class QccHandlerSync extends QccHandler {
    public QccHandlerSync(Context context, String appId, DeviceInfoHelper dh) {
        super(context, appId, dh);
    }

    public int checkDCLSByQccSync(String configName, String vendor, String renderer) {
        if (!FileUtil.checkFileExists(mContext, "apm_qcc_finally")) {
            FileUtil.cpAssetFile(mContext, "QCC_" + mAppId, "apm_qcc_finally");
        }
        int result = judge(configName, vendor, renderer);
        if (result != ERROR_NO_QCC) {
            mQccCache.writeQccValueCache(configName + "|" + vendor + "|" + renderer, result);
        }
        return result;
    }
}
