/*
 * Reads this process's memory from ActivityManager.getProcessMemoryInfo into a PssInfo of KB
 * values. Missing data or any thrown error leaves the zero defaults, so callers always get an
 * object back.
 */
package com.tencent.gcloud.gpm.apm;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;

import com.tencent.gcloud.gpm.utils.GPMLogger;

public class MemInfoFetcher {
    /**
     * Sizes in KB.
     */
    public static class PssInfo {
        public int mPss = 0;
        public int mSwap = 0;
    }

    /**
     * This process's PSS and swapped memory. Graphics (EGL/GL) memory counts in the PSS only with
     * withGraphics, for drivers that report it reliably.
     */
    public static PssInfo getPssMemorySize(Context context, boolean withGraphics) {
        PssInfo info = new PssInfo();
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{Process.myPid()});
            if (infos == null || infos.length == 0 || infos[0] == null) {
                return info;
            }
            Debug.MemoryInfo mi = infos[0];
            info.mPss = mi.getTotalPss();
            if (!withGraphics) {
                // Subtracts the graphics summary stat from total PSS; a missing or unparsable stat
                // subtracts 0.
                info.mPss -= stat(mi, "summary.graphics");
            }
            info.mSwap = stat(mi, "summary.total-swap");
        } catch (Throwable e) {
            GPMLogger.w("getPssMemorySize: " + e.getMessage());
        }
        return info;
    }

    private static int stat(Debug.MemoryInfo mi, String name) {
        String value = mi.getMemoryStat(name);
        try {
            // Memory stats come back as strings, and null or non-numeric values read as 0 rather
            // than failing the whole sample.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
