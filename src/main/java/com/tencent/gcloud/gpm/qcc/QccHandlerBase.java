/*
 * Collects device, GPU, SoC, memory and CPU facts into one trimmed, lowercase QCCParam that
 * subclasses pass to the QCC judger. The constructor stores the Context and DeviceInfoHelper, and
 * initQccParam reads both, so they must be set before it runs. The result is cached in
 * mDeviceParam and shared by every later check on the same instance.
 */
package com.tencent.gcloud.gpm.qcc;

import android.content.Context;

import com.tencent.gcloud.gpm.apm.EngineMetaInfoHandler;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.util.Locale;

public class QccHandlerBase {
    protected DeviceInfoHelper mDeviceInfoHelper = null;
    protected Context mContext = null;
    /**
     * Built lazily by initQccParam and never rebuilt, so vendor and render values passed on later
     * calls have no effect.
     */
    protected QccJudgerMultiVersion.QCCParam mDeviceParam = null;

    protected QccHandlerBase(Context context, DeviceInfoHelper dh) {
        mContext = context;
        mDeviceInfoHelper = dh;
    }

    protected void initQccParam(String vendor, String render) {
        if (mDeviceParam == null) {
            mDeviceParam = new QccJudgerMultiVersion.QCCParam();
            // 设备厂商
            mDeviceParam.manu = mDeviceInfoHelper.mQccBrand.trim().toLowerCase(Locale.ENGLISH);
            if (mDeviceParam.manu == null) {
                mDeviceParam.manu = "na";
            }
            // 设备型号
            mDeviceParam.model = mDeviceInfoHelper.mModel.trim().toLowerCase(Locale.ENGLISH);
            if (mDeviceParam.model == null) {
                mDeviceParam.model = "na";
            }
            // GPU厂商和硬件
            if (vendor != null) {
                mDeviceParam.gpuVendor = vendor.trim().toLowerCase(Locale.ENGLISH);
            }
            if (render != null) {
                mDeviceParam.gpuRenderer = render.trim().toLowerCase(Locale.ENGLISH);
            }
            EngineMetaInfoHandler.GpuInfo gpuInfoByGLES = EngineMetaInfoHandler.getGpuInfo(mContext, false);
            mDeviceParam.sdkGpuRenderer = gpuInfoByGLES.getRender().trim().toLowerCase(Locale.ENGLISH);
            // Caller-supplied GPU strings are used only as a pair: if either is null, both vendor
            // and renderer are taken from the GLES query, while sdkGpuRenderer always comes from
            // that query.
            if (mDeviceParam.gpuVendor == null || mDeviceParam.gpuRenderer == null) {
                mDeviceParam.gpuVendor = gpuInfoByGLES.getVendor().trim().toLowerCase(Locale.ENGLISH);
                mDeviceParam.gpuRenderer = gpuInfoByGLES.getRender().trim().toLowerCase(Locale.ENGLISH);
            }
            if (mDeviceParam.gpuVendor == null) {
                mDeviceParam.gpuVendor = "na";
            }
            if (mDeviceParam.gpuRenderer == null) {
                mDeviceParam.gpuRenderer = "na";
            }
            if (mDeviceParam.sdkGpuRenderer == null) {
                mDeviceParam.sdkGpuRenderer = "na";
            }
            GPMLogger.w(String.format("Vendor: %s, Render: %s", mDeviceParam.gpuVendor, mDeviceParam.gpuRenderer));
            // SoC平台，SoC硬件
            mDeviceParam.socPlat = GPMNativeHelper.getPlatformInfo();
            // The null fallback comes before the trim here, so a missing platform string becomes
            // "na" instead of failing on the trim.
            if (mDeviceParam.socPlat == null) {
                mDeviceParam.socPlat = "na";
            }
            mDeviceParam.socPlat = mDeviceParam.socPlat.trim().toLowerCase(Locale.ENGLISH);
            mDeviceParam.socHardware = DeviceInfoHelper.getHardwareInfo();
            mDeviceParam.socHardware = mDeviceParam.socHardware.trim().toLowerCase(Locale.ENGLISH);
            if (mDeviceParam.socHardware == null) {
                mDeviceParam.socHardware = "na";
            }
            // 系统内存
            int TM = (int) mDeviceInfoHelper.mTotalMem;
            // Rounds total memory up to the next multiple of 1024, e.g. 3800 gives (4823 / 1024) *
            // 1024 = 4096, while an exact 4096 stays 4096.
            mDeviceParam.ram = ((TM + 1023) / 1024) * 1024;
            // CPU相关
            mDeviceParam.cpuCore = (int) mDeviceInfoHelper.mCpuCore;
            mDeviceParam.cpuFreq = (int) mDeviceInfoHelper.mMaxCpuFreq;
            // Frequencies under 100 are treated as unreadable and replaced by a fixed 3000, so a 0
            // from a failed read becomes 3000.
            if (mDeviceParam.cpuFreq < 100) {
                mDeviceParam.cpuFreq = 3000;
            }
            // 分辨率
            mDeviceParam.resolution = 1024;

            GPMLogger.d(mDeviceParam.toString());
        }
    }

}
