/*
 * Static helpers for the recorder: quiet closing of streams, a stored share id, thread and
 * watermark strings, logging of arrays and collections, and the nested Space class for external
 * storage figures. The print helpers only log, and each one reports a null input instead of
 * throwing. Space reads byte and block counts from StatFs and converts bytes into KB, MB or GB,
 * rounded half-up to two decimals.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.Closeable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;

public class Utility {
    private static final String TAG = "PSR Utility";
    public static final String WX_APP_ID = "WX_APP_ID";

    /**
     * Returns true only when close completed; a null argument or any Throwable from close gives
     * false.
     */
    public static boolean closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
                return true;
            } catch (Throwable th) {
                return false;
            }
        }
        return false;
    }

    /**
     * Reads WX_APP_ID from the private "shareAuth" preferences, giving null if it was never
     * stored.
     */
    public static String getWX_APPID(Context mContext) {
        return mContext.getSharedPreferences("shareAuth", Context.MODE_PRIVATE).getString(WX_APP_ID, null);
    }

    public static String getThreadInfo() {
        return new StringBuffer("Thread：").append(android.os.Process.myTid()).append("name:").append(Thread.currentThread().getName() + ":").toString();
    }

    /**
     * Builds a JSON string by concatenation, naming a PNG on external storage with fixed offsets 1
     * and 2.
     */
    public static String getWaterConfig() {
        return "{\"szFilepath\":\"/sdcard/mmcodec/gamejoy_logo.png\",\"nOffsetX\":" + String.valueOf(1) + ",\"nOffsetY\":" + String.valueOf(2) + ",\"MovieType\":\".png\"}";
    }

    /**
     * Pairs starts[i] with ends[i] over the shorter array. For example, starts {0, 10} and ends
     * {5} log one line with distance 5 and ignore the 10. Empty arrays log a notice and loop zero
     * times.
     */
    public static void printLongArray(long[] starts, long[] ends, String mType) {
        if (starts == null || ends == null) {
            LogUtil.i(TAG, mType + " is null");
            return;
        }
        int Length = Math.min(starts.length, ends.length);
        if (Length == 0) {
            LogUtil.i(TAG, mType + ": length is 0!");
        }
        for (int i = 0; i < Length; i++) {
            LogUtil.i(TAG, String.format("mType:%s[%d,%d]distance[%d]", new Object[]{mType, Long.valueOf(starts[i]), Long.valueOf(ends[i]), Long.valueOf(ends[i] - starts[i])}));
        }
    }

    public static void printLongArray(long[] object, String mType) {
        if (object != null) {
            for (long o : object) {
                LogUtil.i(TAG, mType + ":" + o);
            }
            return;
        }
        LogUtil.i(TAG, mType + " is null");
    }

    public static void printIntArray(int[] object, String type) {
        if (object != null) {
            for (int o : object) {
                LogUtil.i(TAG, type + ":" + o);
            }
            return;
        }
        System.out.println(type + " is null");
    }

    public static void printFloatArray(float[] object, String type) {
        if (object != null) {
            for (float o : object) {
                LogUtil.i(TAG, type + ":" + o);
            }
            return;
        }
        System.out.println(type + " is null");
    }

    public static void printStringArray(String[] object, String type) {
        if (object != null) {
            for (String s : object) {
                LogUtil.i(TAG, type + ":" + s);
            }
            return;
        }
        LogUtil.i(TAG, type + " is null");
    }

    /**
     * Arrays.toString prints a null array as "null", so no separate check is needed here.
     */
    public static void printObjectArray(Object[] array, String type) {
        LogUtil.i(TAG, type + ": " + Arrays.toString(array));
    }

    public static <T> void printCollection(Collection<T> object, String type) {
        if (object != null) {
            for (T o : object) {
                LogUtil.i(TAG, type + ": " + o);
            }
            return;
        }
        LogUtil.i(TAG, type + " is null");
    }

    /**
     * Figures for the primary external storage; failures come back as -1 instead of an exception.
     */
    public static class Space {
        /**
         * 1024 cubed, matching the binary KB and MB constants below.
         */
        public static final double SIZE_GB = 1.073741824E9d;
        public static final double SIZE_KB = 1024.0d;
        public static final double SIZE_MB = 1048576.0d;

        public static boolean isExternalAvailable() {
            try {
                return "mounted".equals(Environment.getExternalStorageState());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Both factors are widened to long before multiplying, so large volumes do not overflow
         * int. For example, 2,000,000 blocks of 4096 bytes is 8,192,000,000 bytes. Returns -1 if
         * StatFs throws.
         */
        public static long getExternalAvailableSpaceInBytes() {
            long availableBlocks = -1;
            try {
                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                availableBlocks = ((long) statFs.getAvailableBlocks()) * ((long) statFs.getBlockSize());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return availableBlocks;
        }

        public static double getExternalAvailableSpaceInKB() {
            // setScale(2, 4) rounds half-up to two decimals, so a -1 failure value ends up as 0
            // here.
            return new BigDecimal(((double) getExternalAvailableSpaceInBytes()) / 1024.0d).setScale(2, 4).doubleValue();
        }

        public static double getExternalAvailableSpaceInMB() {
            return getFileSize(getExternalAvailableSpaceInBytes());
        }

        public static double getExternalAvailableSpaceInGB() {
            return new BigDecimal(((double) getExternalAvailableSpaceInBytes()) / SIZE_GB).setScale(2, 4).doubleValue();
        }

        /**
         * Returns the count of free blocks, not bytes, or -1 on failure.
         */
        public static long getExternalStorageAvailableBlocks() {
            long availableBlocks = -1;
            try {
                availableBlocks = (long) new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBlocks();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return availableBlocks;
        }

        /**
         * Converts bytes to MB using 1048576: 1,000,000 bytes is 0.953674, rounded half-up to
         * 0.95.
         */
        public static double getFileSize(long size) {
            return new BigDecimal(((double) size) / SIZE_MB).setScale(2, 4).doubleValue();
        }
    }
}
