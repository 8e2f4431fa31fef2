package com.tencent.gcloud.gpm.qcc;

import android.content.Context;

import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.io.FileInputStream;

/**
 * Judges the device class from the QCC file that QccAgent keeps in files/apm_qcc_finally, or
 * from the copy of the one before it (apm_qcc_preonce) when that cannot be read. Results are
 * cached per config, vendor and renderer until QccAgent takes in a new file.
 */
public class QccHandler extends QccHandlerBase {
    /** No QCC file could be read. */
    public static final int ERROR_NO_QCC = -1008;

    protected final String mAppId;
    protected final QccCache mQccCache;

    public QccHandler(Context context, String appId, DeviceInfoHelper dh) {
        super(context, dh);
        mAppId = appId;
        mQccCache = new QccCache(context);
    }

    public int checkDCLSByQcc(String configName, String vendor, String renderer) {
        String key = configName + "|" + vendor + "|" + renderer;
        int cached = mQccCache.readQccValueCache(key);
        if (cached != -111111) {
            GPMLogger.d("qcc cached: " + cached);
            return cached;
        }
        int result = judge(configName, vendor, renderer);
        if (result != ERROR_NO_QCC) {
            mQccCache.writeQccValueCache(key, result);
        }
        return result;
    }

    protected int judge(String configName, String vendor, String renderer) {
        initQccParam(vendor, renderer);
        for (String name : new String[]{"apm_qcc_finally", "apm_qcc_preonce"}) {
            if (!mContext.getFileStreamPath(name).exists()) {
                continue;
            }
            QccJudgerMultiVersion judger = new QccJudgerMultiVersion();
            try (FileInputStream in = mContext.openFileInput(name)) {
                if (judger.parseQccFile(in)) {
                    mQccCache.writeQccVersionCache(judger.getVersion());
                    return judger.judgeDcls(mDeviceParam, configName);
                }
            } catch (Exception e) {
                GPMLogger.w("read " + name + ": " + e.getMessage());
            }
            EventDispatcher.dispatchEvent(1003, "Qcc");
        }
        return ERROR_NO_QCC;
    }
}
