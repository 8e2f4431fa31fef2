/*
 * Decides a device class for a domain, vendor and device name by handing the work to one of three
 * handlers, all built from the context, app id and device info helper given at construction. Each
 * public method is synchronized on the agent, so checks on one agent run one at a time. The Qcc
 * path keeps a single lazily created handler and, before each check, refreshes the local files
 * "apm_qcc_finally" and "apm_qcc_preonce" from the asset "QCC_" plus the app id when needed. The
 * string and sync paths create a new handler on every call. Failures are reported as negative
 * codes.
 */
package com.tencent.gcloud.gpm.qcc;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.gcloud.gpm.apm.VersionUpdateChecker;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.FileUtil;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.io.File;

public class QccAgent {
    private QccHandler mQccHandler;
    private Context mContext;
    private String mAppId;
    private DeviceInfoHelper mDeviceInfoHelper;

    public QccAgent(Context context, String appid, DeviceInfoHelper deviceInfoHelper) {
        super();
        mContext = context;
        mAppId = appid;
        mDeviceInfoHelper = deviceInfoHelper;
    }

    /**
     * Returns -1001 when the context or app id is null. Otherwise a new QccHandlerString is built
     * per call and its result is returned as is; the four arguments are passed on without a null
     * check here.
     */
    public synchronized int checkDCLSByString(String domain, String vendor, String deviceName, String infoStr) {
        if(mContext == null|| mAppId == null) {
            GPMLogger.e("QccHandler is null");
            EventDispatcher.dispatchEvent(1000, "handler");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "QccHandler is null");
            }
            return -1001;
        } else {
            QccHandlerString qccHandlerString = new QccHandlerString(mContext, mDeviceInfoHelper);
            return qccHandlerString.checkDCLSByString(domain, vendor, deviceName, infoStr);
        }
    }

    public synchronized int checkDCLSByQcc(String domain, String vendor, String deviceName) {
        String assertFileName;
        if (mContext == null || mAppId == null) {
            GPMLogger.e("QccHandler is null");
            EventDispatcher.dispatchEvent(1000, "handler");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "QccHandler is null");
            }
            return -1001;

        }
        // Created on the first call that gets past the context and app id check, then reused by
        // later calls on this agent.
        if (mQccHandler == null) {
            mQccHandler = new QccHandler(mContext, mAppId, mDeviceInfoHelper);
        }

        // 检测是否有升级
        VersionUpdateChecker versionUpdateChecker = new VersionUpdateChecker(mContext, mDeviceInfoHelper);
        // After an update, the asset is copied over "apm_qcc_finally", the old "apm_qcc_preonce"
        // is deleted, and the new finally file is copied into it, so both files hold the new
        // asset. The value cache is not cleared on this path.
        if (versionUpdateChecker.isVersionUpdated() && mAppId != null) {
            GPMLogger.v("Version changed, needs to flush cached info and cp files");
            // 拷贝asset文件
            assertFileName = "QCC_" + mAppId;
            FileUtil.cpAssetFile(mContext, assertFileName, "apm_qcc_finally");
            // 删上一次的回退文件
            FileUtil.deleteFile(mContext, "apm_qcc_preonce");
            FileUtil.cpFileWithCtx(mContext, "apm_qcc_finally", "apm_qcc_preonce");
        }

        File qccFinallyFile = mContext.getFileStreamPath("apm_qcc_finally");
        // Covers a missing fallback file even without an update. Unlike the update path, it also
        // clears every entry in "apm_qcc_cache_sp", the same file QccCache uses, so no cached
        // result outlives the files it came from.
        if (!qccFinallyFile.exists() && mAppId != null) {
            GPMLogger.v("can not find fallback file, cp qcc from asset");
            // 拷贝asset文件
            assertFileName = "QCC_" + mAppId;
            FileUtil.cpAssetFile(mContext, assertFileName, "apm_qcc_finally");
            FileUtil.cpFileWithCtx(mContext, "apm_qcc_finally", "apm_qcc_preonce");
            GPMLogger.d("end cp asset file");
            // 删除掉缓存的值
            SharedPreferences settings = mContext.getSharedPreferences("apm_qcc_cache_sp", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                editor.clear();
                editor.commit();
            }

        }
        // The parameters are checked only after the file refresh, so a call that returns -1002 has
        // still copied files and may have cleared the cache.
        if (domain == null || vendor == null || deviceName == null) {
            GPMLogger.e("Param is null");
            EventDispatcher.dispatchEvent(1001, "Qcc");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "Param is null");
            }
            return -1002;

        } else {
            int resultOrigin = mQccHandler.checkDCLSByQcc(domain, vendor, deviceName);
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(0, "judge device class: " + resultOrigin);
            }
            return resultOrigin;

        }
    }
 
    /*
     * DCLS SYNC
     * 同步获取Quality
     */
    public synchronized int checkDCLSByQccSync(String domain, String vendor, String deviceName) {
        // The checks run in a fixed order, so only the first failure is reported. For example, a
        // null context with a null domain returns -1006, not -7. Vendor and device name are not
        // checked.
        if (mContext == null) {
            GPMLogger.e("DCLS SYNC, context is null, return");
            return -1006;
        }
        if (mAppId == null) {
            GPMLogger.e("DCLS SYNC, appid is null, return");
            return -1005;
        }
        if (domain == null) {
            GPMLogger.e("DCLS SYNC, configName is null, return");
            return -7;
        }
        QccHandlerSync qccHandlerSync = new QccHandlerSync(mContext, mAppId, mDeviceInfoHelper);
        return qccHandlerSync.checkDCLSByQccSync(domain, vendor, deviceName);

    }


}
