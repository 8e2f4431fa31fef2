/*
 * Reports storage figures in bytes: total and available space of the data partition through
 * StatFs, and this app's own footprint through StorageStatsManager. QueryParamsUtils puts the two
 * partition figures into its encrypted payload.
 */
package com.tencent.gamehelper.open.utils;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.tencent.gamehelper.open.CampLog;

import java.io.IOException;

public class StorageUtils {
    private static String TAG = "StorageUtils";

    public static long getTotalStorageSize() {
        // Measures the partition holding Environment.getDataDirectory(), not external storage.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getTotalBytes();
    }

    /**
     * Sums app, data and cache bytes for the calling package and current user. Returns 0 below API
     * 26, where StorageStatsManager is not available, and when the package lookup or the stats
     * query fails.
     */
    public static long getAppStorageSize(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            PackageManager pm = context.getPackageManager();

            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
                StorageStats storageStats = null;
                try {
                    storageStats = storageStatsManager.queryStatsForPackage(appInfo.storageUuid, context.getPackageName(), android.os.Process.myUserHandle());
                } catch (IOException e) {
                    CampLog.e(TAG, "get app size failed.error:" + e);
                    return 0;
                }
                long appBytes = storageStats.getAppBytes();
                long dataBytes = storageStats.getDataBytes();
                long cacheBytes = storageStats.getCacheBytes();

                long total = appBytes + dataBytes + cacheBytes;
                // 已安装的应用程序的大小
                CampLog.d(TAG, "App size: " + appBytes + ", Data size: " + dataBytes + ", Cache size: " + cacheBytes + ",total:" + total);
                return total;
            } catch (PackageManager.NameNotFoundException e) {
                CampLog.e(TAG, "get app size failed.error:" + e);
            }
        }
        return 0;
    }

    /**
     * Counts only bytes that are free and usable by applications on the data partition, so it can
     * be lower than the raw free space.
     */
    public static long getAvailableStorageSize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getAvailableBytes();
    }
}
