/*
 * Runs a QCC device-class check against configuration text held in memory. It builds the device
 * parameters through the base class and returns either the judger's result or a negative error
 * code.
 */
package com.tencent.gcloud.gpm.qcc;

import android.content.Context;
import android.os.Build;

import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class QccHandlerString extends QccHandlerBase {

    public QccHandlerString(Context context, DeviceInfoHelper dh) {
        super(context, dh);
    }

    /**
     * Returns -1004 below SDK 11, -1006 without a Context, -1008 when the text cannot be parsed,
     * and otherwise the judgeDcls value for configName.
     */
    public int checkDCLSByString(String configName, String vendor, String render, String file) {
        // 首先检查SDK版本，小于11直接返回
        if (Build.VERSION.SDK_INT < 11) {
            GPMLogger.e("SDK_INT less than 11, return 0");
            EventDispatcher.dispatchEvent(1002, "Qcc");
            return -1004;
        }
        // 检查Context，无法判断不支持
        if (mContext == null) {
            GPMLogger.e("Context not set ");
            EventDispatcher.dispatchEvent(1004, "Qcc");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "Context not set ");
            }
            return -1006;
        }
        // Runs only after the Context check, because initQccParam queries GPU info through
        // mContext.
        initQccParam(vendor, render);
        // Encodes the text with the platform default charset, and a null file throws here.
        InputStream is = new ByteArrayInputStream(file.getBytes());
        QccJudgerMultiVersion qccJudger = new QccJudgerMultiVersion();
        int ret = -1008;
        if (qccJudger.parseQccFile(is)) {
            ret = qccJudger.judgeDcls(mDeviceParam, configName);
            GPMLogger.d("checkDCLSByString : " + ret);
        }
        try {
            is.close();
        } catch (Exception e) {
            GPMLogger.d("checkDCLSByString " + e.getMessage());
        }
        return ret;
    }
}
