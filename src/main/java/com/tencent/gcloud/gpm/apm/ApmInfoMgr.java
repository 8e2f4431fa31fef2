/*
 * Answers numeric performance queries from the native layer with memory, battery, Wi-Fi and signal
 * readings, through a lazily created process-wide singleton. Other components push raw readings in
 * through the setters (for example CellularMgr calls setCellStrength). Those setters normalise
 * each reading into a fixed range and cache it in the fields. getInfo maps the integer query to an
 * ApmInfoType and either returns a cached field or fetches a fresh value, depending on cacheMode
 * and the type.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.os.Build;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.receiver.BatteryMgr;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.Pair;

public class ApmInfoMgr {

    /**
     * The ordinal of each constant is the integer code callers pass to getInfo, so reordering or
     * inserting constants changes what every code means.
     */
    private enum ApmInfoType {
        Unknown, Pss, CurrentNow,
        Voltage, Status,
        BatteryTemperature, CpuTemperature,
        IOSThermalState,
        WifiFreqEnable5G, Swap,
        MonoReserved, CpuUsage,
        NetState,
        VpnState,
        GPURenderer, GPUDevice, GPUTiler,
        NetSignal
    }

    /**
     * Cached readings written by the setters and read back by getInfo; all start at 0 until a
     * setter runs.
     */
    private int mVoltage = 0;
    private int mCurrentNow = 0;
    private boolean mStatus = false;
    private int mBatteryTemp = 0;
    private int mCacheSwap = 0;
    private int mCachePss = 0;
    private int mCellStrength = 0;

    private static volatile ApmInfoMgr sApmInfoMgr = null;

    private ApmInfoMgr() {
    }

    public void setCellStrength(int cellStrength) {
        mCellStrength = cellStrength;
    }

    /**
     * Folds any reading into 0..100 by dropping its sign and then dividing by 10 until it fits,
     * e.g. -375 becomes 375 and then 37.
     */
    public void setBatteryTemp(int v) {
        if (v < 0) {
            v = -v;
        }
        while (v > 100) {
            v = v / 10;
        }
        mBatteryTemp = v;
    }

    /**
     * Scales the reading down to at most 10 by repeated division and stores it times 1000, e.g.
     * 3500000 becomes 3.5 and is stored as 3500; 35 also gives 3500, and a value of 10 or less is
     * multiplied straight away.
     */
    public void setVoltage(int v) {
        float temp = v;
        while (temp > 10.0f) {
            temp = temp / 10.0f;
        }
        mVoltage = (int) (temp * 1000.0f);
    }

    /**
     * Drops the sign and divides by 10 until the value is at most 2000, e.g. -350000 becomes
     * 350000, then 35000, then 3500, then 350.
     */
    public void setCurrentNow(int v) {
        if (v < 0) {
            v = -v;
        }
        while (v > 2000) {
            v = v / 10;
        }
        mCurrentNow = v;
    }

    /**
     * Below Android O any nonzero code counts as true; from O on, only the codes 3 and 4 give
     * false.
     */
    public void setStatus(int v) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mStatus = v != 0;
        } else {
            mStatus = v != 3 && v != 4;
        }
    }

    /**
     * Double-checked locking; the volatile field makes sure a second thread sees a fully
     * constructed instance.
     */
    public static ApmInfoMgr getInstance() {
        if (sApmInfoMgr == null) {
            synchronized (ApmInfoMgr.class) {
                if (sApmInfoMgr == null) {
                    sApmInfoMgr = new ApmInfoMgr();
                }
            }
        }
        return sApmInfoMgr;
    }

    public void setCacheMemInfo(MemInfoFetcher.PssInfo v) {
        mCacheSwap = v.mSwap;
        mCachePss = v.mPss;
    }

    public int getsPssCache() {
        return mCachePss;
    }

    /**
     * Linear search by ordinal, so any code outside the enum range, including a negative one, maps
     * to Unknown.
     */
    private ApmInfoType getApmInfoType(int infoMask) {
        ApmInfoType[] types = ApmInfoType.values();
        for (ApmInfoType t : types) {
            if (t.ordinal() == infoMask) {
                return t;
            }
        }
        return ApmInfoType.Unknown;
    }

    /**
     * Returns -2 for Unknown and for every type without a case here (e.g. CpuTemperature or
     * CpuUsage). Pss and Swap are shifted right by 10, e.g. 204800 becomes 200. Voltage and Status
     * only report what the setters last cached, and CurrentNow refreshes from BatteryMgr unless
     * cacheMode is set.
     */
    public int getInfo(Context context, int infoMask, boolean cacheMode) {
        ApmInfoType queryType = getApmInfoType(infoMask);
        int result = -2;
        switch (queryType) {
            case Pss:
                if (cacheMode) {
                    result = mCachePss >> 10;
                } else {
                    MemInfoFetcher.PssInfo info = MemInfoFetcher.getPssMemorySize(context, false);
                    result = info.mPss >> 10;
                }
                break;

            case CurrentNow:
                if (!cacheMode) {
                    int batteryCurrent = BatteryMgr.getBatteryCurrent(context);
                    setCurrentNow(batteryCurrent);
                }
                result = mCurrentNow;
                break;

            case Voltage:
                result = mVoltage;
                break;

            case Status:
                result = mStatus ? 1 : 0;
                break;

            case BatteryTemperature:
                // A native reading of 0 is ignored, so the previously cached temperature is
                // returned.
                int nativeBatteryTemp = GPMNativeHelper.getNativeBatteryTemp();
                if (nativeBatteryTemp != 0) {
                    setBatteryTemp(nativeBatteryTemp);
                }
                result = mBatteryTemp;
                break;

            case WifiFreqEnable5G:
                result = DeviceInfoHelper.isWifiEnable5GHz(context) ? 1 : 0;
                break;

            case Swap:
                if (cacheMode) {
                    result = mCacheSwap >> 10;
                } else {
                    MemInfoFetcher.PssInfo info = MemInfoFetcher.getPssMemorySize(context, false);
                    result = info.mSwap >> 10;
                }
                break;

            case NetSignal:
                Pair<Integer, Boolean> netInfo = NetworkUtil.getNetworkState(context);
                // 1: wifi, 0: no network, otherwise cellular
                if (netInfo.getLeft() == 1) {
                    result = NetworkUtil.GetWifiStrength(context);
                } else if (netInfo.getLeft() != 0) {
                    result = mCellStrength;
                } else {
                    result = 0;
                }
            default:
                break;
        }

        return result;
    }
}
