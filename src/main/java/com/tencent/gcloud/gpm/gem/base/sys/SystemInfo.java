/*
 * Gives a static facade over device metrics, mostly passing straight through to
 * SystemInfoCollector. A few calls reshape the result: the max CPU frequency becomes a String, GPU
 * usage is cast to int, and the screen resolution is turned into text with toString. Process
 * memory comes from the PSS value cached in ApmInfoMgr rather than from the collector.
 */
package com.tencent.gcloud.gpm.gem.base.sys;

import android.app.ActivityManager;
import android.content.Context;

import com.tencent.gcloud.gpm.apm.ApmInfoMgr;

import java.util.Map;

public class SystemInfo {

    private static ActivityManager sActivityMgr = null;
    private static int sPid = 0;

    public static int getNumberOfCores() {
        return SystemInfoCollector.availableProcessors();
    }

    public static String getMaxCpuFreq() {
        // String.valueOf turns the numeric result into text.
        return String.valueOf(SystemInfoCollector.cpuMaxFreq());
    }

    public static Map<String, String> getCpuInfo(){
        return SystemInfoCollector.cpuInfos();
    }

    public static float getTotalCPURate() {
        return SystemInfoCollector.totalCpuUsageRate();
    }

    public static float getProcessCPURate() {
        return SystemInfoCollector.myCpuUsageRate();
    }

    public static long getCPUTemperature() {
        return SystemInfoCollector.cpuTemperature();
    }

    public static long getGPUTemperature() {
        return SystemInfoCollector.gpuTemperature();
    }

    /**
     * Get the GPU usage rate, truncated to an int.
     */
    public static int getGPUUsage(){
        return (int) SystemInfoCollector.gpuUsageRate();
    }

    public static long getTotalMemory(Context context) {
        return SystemInfoCollector.totalMemoryInMB(context);
    }

    public static long getAvailableMemory(Context context) {
        return SystemInfoCollector.availableMemoryInMB(context);
    }

    public static long getProcessMemory(Context context) {
        // The right shift by 10 divides the cached PSS by 1024, so a cache of 204800 becomes 200;
        // the context argument is not read.
        return (ApmInfoMgr.getInstance().getsPssCache() >> 10);
    }

    public static long getTraffic() {
        return SystemInfoCollector.myTrafficInB();
    }

    public static float getBatteryTemperature(Context mContext) {
        return SystemInfoCollector.batteryTemperature(mContext);
    }

    public static String getScreenResolution(Context context) {
        // The collector's resolution object is converted with toString, so the text format is
        // whatever that object produces.
        return SystemInfoCollector.screenResolution(context).toString();
    }

    public static long getTotalExternalStorage(Context context) {
        return SystemInfoCollector.totalExternalStorageInMB(context);
    }

    public static long getFreeExternalStorage(Context context) {
        return SystemInfoCollector.freeExternalStorageInMB(context);
    }
}
