/*
 * Collects device and process metrics on Android by reading kernel files under /proc and /sys and
 * by querying framework services: core count, per-core maximum frequency, /proc/cpuinfo fields,
 * CPU and GPU usage, thermal-zone and battery temperatures, memory, traffic, screen size and
 * storage. Values that do not change are computed on first call and kept in static fields, with -2
 * meaning not yet computed and -1 meaning the lookup failed. Failures are swallowed and reported
 * as -1, "-1" or an invalid resolution rather than thrown. CPU usage is measured by taking two
 * /proc/stat snapshots around a Thread.sleep, so those calls block the caller for the interval.
 * GPU usage goes to a Processor picked once, at class initialisation, by which vendor file exists.
 */
package com.tencent.gcloud.gpm.gem.base.sys;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tencent.gcloud.gpm.gem.base.utils.CollectionCompat;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// system info utils
public final class SystemInfoCollector {

    /**
     * The "not set" sentinels (-2) differ from the failure value (-1), so the cached accessors can
     * tell an uncomputed value from a failed lookup; because a failure is not -2, a failed first
     * lookup is cached and never retried.
     */
    private static final int NUM_NOT_SET = -2;
    private static final int NUM_DEFAULT = 1;
    private static final int VALUE_NOT_SET = -2;
    private static final int VALUE_GET_FAILED = -1;
    private static final String UTF8_CHARSET = "UTF-8";

    private static final String MEM_INFO_ABS_DIR = "/proc/meminfo";
    private static final String STAT_ABS_DIR = "/proc/stat";
    private static final String MY_STAT_ABS_DIR = "/proc/self/stat";

    private static final String CPU_ABS_DIR = "/sys/devices/system/cpu/";
    private static final String CPU_INFO_ABS_DIR = "/proc/cpuinfo";
    private static final String CPU_FILE_PREFIX = "cpu";

    private static final String CPU_INFO_SPLITTER = ":";
    private static final String CPU_MAX_FREQ_REL_DIR = "/cpufreq/cpuinfo_max_freq";
    private static final String CPU_MODEL_KEY = "Hardware";

    /**
     * Sampling window in milliseconds for the no-argument usage-rate methods; each such call
     * sleeps this long before returning.
     */
    private static final long USAGE_RATE_CAL_INTERVAL_MILLS_DEFAULT = 300;

    private static final String GET_PSS_METHOD_NAME = "getPss";

    /**
     * Both temperature paths are fixed thermal zones; if a file is absent or unreadable,
     * getTemperature returns -1.
     */
    private static final String CPU_TEMPERATURE_ABS_DIR = "/sys/devices/virtual/thermal/thermal_zone0/temp";
    private static final String GPU_TEMPERATURE_ABS_DIR = "/sys/class/thermal/thermal_zone10/temp";

    /**
     * Lazy caches filled by the public accessors below. Primitive caches compare against the -2
     * sentinels and object caches against null.
     */
    private static int sAvailableProcessors = NUM_NOT_SET;
    private static int sCpuMaxFreq = NUM_NOT_SET;
    private static int[] sCpuMaxFreqs = null;
    private static String sCpuModel = null;
    private static Map<String, String> sCpuInfos = null;
    private static long sTotalMemoryInMB = VALUE_NOT_SET;
    private static ScreenResolution sScreenResolution = null;
    private static long sTotalExternalStorageInMB = VALUE_NOT_SET;
    private static long sFreeExternalStorageInMB = VALUE_NOT_SET;

    /**
     * Returns the core count, computing it only on the first call. Concurrent first calls may each
     * compute it; the result is the same either way.
     */
    public static int availableProcessors() {
        if (NUM_NOT_SET == sAvailableProcessors) {
            sAvailableProcessors = getAvailableProcessors();
        }
        return sAvailableProcessors;
    }

    /**
     * Uses the runtime's processor count from API 17 on, and otherwise counts cpuN entries in
     * sysfs.
     */
    private static int getAvailableProcessors() {
        if (17 <= Build.VERSION.SDK_INT) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            return getAvailableProcessorsBeforeJBMR1();
        }
    }

    /**
     * Counts the cpu0, cpu1, … entries under the sysfs cpu directory using CpuFileFilter, so
     * siblings such as cpufreq and cpuidle are not counted. If listFiles returns null or throws,
     * the default of 1 is kept.
     */
    private static int getAvailableProcessorsBeforeJBMR1() {
        int availableProcessors = NUM_DEFAULT;
        try {
            File[] cpuFiles = new File(CPU_ABS_DIR).listFiles(new CpuFileFilter());
            if (cpuFiles != null) {
                availableProcessors = cpuFiles.length;
            }
        } catch (Exception e) {
            //ignore
        }
        return availableProcessors;
    }

    /**
     * Cached highest per-core maximum frequency. A -1 result, when no core could be read, is
     * cached as well.
     */
    public static int cpuMaxFreq() {
        if (NUM_NOT_SET == sCpuMaxFreq) {
            sCpuMaxFreq = getCpuMaxFreq();
        }
        return sCpuMaxFreq;
    }

    /**
     * Takes the largest entry of cpuMaxFreqs(). Starting from -1 means the result is -1 when the
     * array is empty or every core failed. Example: {1800000, -1, 2400000} gives 2400000.
     */
    private static int getCpuMaxFreq() {
        int cpuMaxFreq = -1;
        int[] cpuMaxFreqs = cpuMaxFreqs();
        for (int maxFreq : cpuMaxFreqs) {
            if (maxFreq > cpuMaxFreq) {
                cpuMaxFreq = maxFreq;
            }
        }
        return cpuMaxFreq;
    }

    /**
     * The cached array is returned itself, not a copy, so a caller that writes into it changes
     * what every later caller sees.
     */
    public static int[] cpuMaxFreqs() {
        if (null == sCpuMaxFreqs) {
            sCpuMaxFreqs = getCpuMaxFreqs();
        }
        return sCpuMaxFreqs;
    }

    /**
     * Builds one entry per core reported by availableProcessors(), reading
     * cpuN/cpufreq/cpuinfo_max_freq for each index N. A core whose file is missing or unparsable
     * gets -1 (VALUE_GET_FAILED), which replaces the 0 set in the first loop. The values are
     * whatever unit the kernel file uses.
     */
    private static int[] getCpuMaxFreqs() {
        int availableProcessors = availableProcessors();
        int[] cpuMaxFreqs = new int[availableProcessors];
        for (int i = 0; i < availableProcessors; ++i) {
            cpuMaxFreqs[i] = 0;
        }
        for (int processor = 0; processor < availableProcessors; ++processor) {
            BufferedReader maxFreqReader = null;
            int maxFreq = VALUE_GET_FAILED;
            try {
                // Example: processor 3 gives
                // /sys/devices/system/cpu/cpu3/cpufreq/cpuinfo_max_freq.
                String maxFreqFileDir = CPU_ABS_DIR + CPU_FILE_PREFIX + processor + CPU_MAX_FREQ_REL_DIR;
                maxFreqReader = new BufferedReader(new InputStreamReader(new FileInputStream(maxFreqFileDir), UTF8_CHARSET));
                // Only the first line is parsed. A null line (empty file) makes parseInt throw,
                // which leaves -1 for this core.
                maxFreq = Integer.parseInt(maxFreqReader.readLine());
            } catch (Exception e) {
                // ignore
            } finally {
                if (maxFreqReader != null) {
                    try {
                        maxFreqReader.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            cpuMaxFreqs[processor] = maxFreq;
        }
        return cpuMaxFreqs;
    }

    /**
     * Cached "Hardware" value from /proc/cpuinfo. The failure text "-1" is non-null and is
     * therefore cached too.
     */
    public static String cpuModel() {
        if (null == sCpuModel) {
            sCpuModel = getCpuModel();
        }
        return sCpuModel;
    }

    /**
     * Calls getCpuInfos directly rather than the cpuInfos() cache, so every call re-reads and
     * re-parses /proc/cpuinfo. When the "Hardware" key is absent, it returns the string form of
     * -1.
     */
    public static String getCpuModel() {
        String cpuModel = getCpuInfos().get(CPU_MODEL_KEY);
        if (null == cpuModel) {
            cpuModel = String.valueOf(VALUE_GET_FAILED);
        }
        return cpuModel;
    }

    /**
     * Cached parse of /proc/cpuinfo. If reading fails, the empty or partial map is cached and
     * returned on every later call.
     */
    public static Map<String, String> cpuInfos() {
        if (null == sCpuInfos) {
            sCpuInfos = getCpuInfos();
        }
        return sCpuInfos;
    }

    /**
     * Parses /proc/cpuinfo line by line into trimmed key/value pairs. Example: "processor\t: 3"
     * becomes "processor" -> "3". Keys repeated for each core are overwritten, so the entry left
     * for a repeated key comes from the last block that contains it. If reading fails partway, the
     * pairs read so far are returned.
     */
    private static Map<String, String> getCpuInfos() {
        Map<String, String> cpuInfos = CollectionCompat.createMap();
        BufferedReader cpuInfoReader = null;
        try {
            cpuInfoReader = new BufferedReader(new InputStreamReader(new FileInputStream(CPU_INFO_ABS_DIR), UTF8_CHARSET));
            String cpuInfo;
            while ((cpuInfo = cpuInfoReader.readLine()) != null) {
                String[] rawKeyAndValue = cpuInfo.split(CPU_INFO_SPLITTER);
                // Only lines that split into exactly two parts are kept. A line like "flags\t:"
                // splits into one part, because String.split drops trailing empty strings, and a
                // value that itself contains ':' gives three or more parts; both are skipped.
                if (2 == rawKeyAndValue.length) {
                    String rawKey = rawKeyAndValue[0];
                    String rawValue = rawKeyAndValue[1];
                    if (rawKey != null && rawValue != null) {
                        cpuInfos.put(rawKey.trim(), rawValue.trim());
                    }
                }
            }
        } catch (Exception ex) {
            // ignore
        } finally {
            if (cpuInfoReader != null) {
                try {
                    cpuInfoReader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return cpuInfos;
    }

    public static float totalCpuUsageRate() {
        return getTotalCpuUsageRate(USAGE_RATE_CAL_INTERVAL_MILLS_DEFAULT);
    }

    /**
     * Percentage of all CPU time that was non-idle between two /proc/stat snapshots taken
     * calIntervalMills apart. It returns -1 for a negative interval, for any snapshot whose sums
     * are negative (every field is -1 when the line could not be read or parsed), or when no ticks
     * elapsed. A zero interval is allowed but usually hits the no-ticks case.
     */
    public static float getTotalCpuUsageRate(long calIntervalMills) {
        if (0 > calIntervalMills) {
            return -1;
        }

        float totalCpuUsageRate = -1;
        try {
            TotalCpuStatInfo totalCpuStatInfo1 = TotalCpuStatInfo.get();
            long cpuTotal1 = totalCpuStatInfo1.getCpuTotal();
            if (0 > cpuTotal1) {
                return totalCpuUsageRate;
            }
            long total1 = totalCpuStatInfo1.getTotal();
            if (0 > total1) {
                return totalCpuUsageRate;
            }
            try {
                Thread.sleep(calIntervalMills);
            } catch (Exception ex) {
                // ignore
            }
            TotalCpuStatInfo totalCpuStatInfo2 = TotalCpuStatInfo.get();
            long cpuTotal2 = totalCpuStatInfo2.getCpuTotal();
            if (0 > cpuTotal2) {
                return totalCpuUsageRate;
            }
            long total2 = totalCpuStatInfo2.getTotal();
            if (0 > total2) {
                return totalCpuUsageRate;
            }
            // Dividing by the total delta, not by the interval, makes the result independent of
            // the clock tick rate.
            long totalDiff = total2 - total1;
            if (0 == totalDiff) {
                return totalCpuUsageRate;
            }
            long cpuTotalDiff = cpuTotal2 - cpuTotal1;
            // Example: busy ticks 1000 -> 1030 and total ticks 5000 -> 5100 give 30 * 100 / 100 =
            // 30.0. The float divisor keeps the fraction.
            totalCpuUsageRate = cpuTotalDiff * 100 / (totalDiff + 0.0f);
        } catch (Exception e) {
            // ignore
        }
        return totalCpuUsageRate;
    }

    public static float myCpuUsageRate() {
        return getMyCpuUsageRate(USAGE_RATE_CAL_INTERVAL_MILLS_DEFAULT);
    }

    /**
     * This process's share of total machine CPU time over the interval. It uses the process's
     * utime, stime, cutime and cstime against the system-wide /proc/stat total, which covers all
     * cores. On multi-core devices one fully busy thread therefore shows as only a fraction of
     * 100. The same -1 rules as the total rate apply.
     */
    public static float getMyCpuUsageRate(long calIntervalMills) {
        if (0 > calIntervalMills) {
            return -1;
        }

        float myCpuUsageRate = -1;
        try {
            // The total and process snapshots are taken back to back on each side of the sleep so
            // both deltas cover nearly the same window.
            TotalCpuStatInfo totalCpuStatInfo1 = TotalCpuStatInfo.get();
            long total1 = totalCpuStatInfo1.getTotal();
            if (0 > total1) {
                return myCpuUsageRate;
            }
            MyCpuStatInfo myCpuStatInfo1 = MyCpuStatInfo.get();
            long myCpuTotal1 = myCpuStatInfo1.getCpuTotal();
            if (0 > myCpuTotal1) {
                return myCpuUsageRate;
            }
            try {
                Thread.sleep(calIntervalMills);
            } catch (Exception ex) {
                // ignore
            }
            TotalCpuStatInfo totalCpuStatInfo2 = TotalCpuStatInfo.get();
            long total2 = totalCpuStatInfo2.getTotal();
            if (0 > total2) {
                return myCpuUsageRate;
            }
            MyCpuStatInfo myCpuStatInfo2 = MyCpuStatInfo.get();
            long myCpuTotal2 = myCpuStatInfo2.getCpuTotal();
            if (0 > myCpuTotal2) {
                return myCpuUsageRate;
            }
            long totalDiff = total2 - total1;
            if (0 == totalDiff) {
                return myCpuUsageRate;
            }
            long myCpuTotalDiff = myCpuTotal2 - myCpuTotal1;
            // Example: the process gains 20 ticks while the system total gains 400, giving 20 *
            // 100 / 400 = 5.0.
            myCpuUsageRate = myCpuTotalDiff * 100 / (totalDiff + 0.0f);
        } catch (Exception e) {
            // ignore
        }
        return myCpuUsageRate;
    }

    public static long cpuTemperature() {
        return getTemperature(CPU_TEMPERATURE_ABS_DIR);
    }

    public static long gpuTemperature() {
        return getTemperature(GPU_TEMPERATURE_ABS_DIR);
    }

    /**
     * Reads only the first line of the given thermal file and normalises it with
     * getTemperatureFromRaw. Any read or parse failure is logged and gives -1.
     */
    private static long getTemperature(String temperatureAbsDir) {
        long temperature = -1;
        BufferedReader temperatureReader = null;
        try {
            temperatureReader = new BufferedReader(new InputStreamReader(new FileInputStream(temperatureAbsDir), UTF8_CHARSET));
            String rawCpuTemperature = temperatureReader.readLine();
            temperature = getTemperatureFromRaw(rawCpuTemperature);
        } catch (Exception e) {
            // ignore
            GPMLogger.d(e, "getTemperature failed");
        } finally {
            if (temperatureReader != null) {
                try {
                    temperatureReader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return temperature;
    }

    /**
     * A null or non-numeric line makes parseLong throw, which is logged and mapped to -1.
     */
    private static long getTemperatureFromRaw(String rawTemperature) {
        long temperature = -1;
        try {
            temperature = correctTemperatureFrom0to100(Long.parseLong(rawTemperature));
        } catch (Exception e) {
            // ignore
            GPMLogger.i(e, "getTemperatureFromRaw failed");
        }
        return temperature;
    }

    /**
     * Divides by the power of ten at or just below (t-1)/10, so the result ends up in 0..100
     * whatever scale the kernel used. Traces: 45000 -> (44999/10 = 4499) -> 10^3 -> 45; 450 -> 44
     * -> 10 -> 45; 45 -> 4 -> 1 -> 45; 100 -> 9 -> 1 -> 100; 101 -> 10 -> 10 -> 10. Zero gives 0
     * and negatives give -1.
     */
    private static long correctTemperatureFrom0to100(long temperature) {
        if (0 > temperature) {
            return -1;
        }

        try {
            // scale raw values such as millidegrees down to a two-digit value
            long base = Math.max((temperature - 1) / 10, 1);
            // The (int) cast truncates log10, so base is the largest power of ten not exceeding
            // it, e.g. 4499 -> 3.65 -> 3 -> 1000.
            base = (long) Math.pow(10, (int) Math.log10(base));
            return temperature / base;
        } catch (Exception ex) {
            // ignore
            GPMLogger.i(ex, "correctTemperatureFrom0to100 failed");
            return -1;
        }
    }

    /**
     * Delegates to the Processor chosen at class load. With no supported vendor file, this is the
     * base class, which always returns -1.
     */
    public static float gpuUsageRate() {
        return Processor.MY_PROCESSOR.getGpuUsageRate();
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
     * broadcast without subscribing to updates. EXTRA_TEMPERATURE is in tenths of a degree
     * Celsius, and integer division drops the fraction, e.g. 352 -> 35.
     */
    public static int batteryTemperature(Context context) {
        if (context == null) {
            return -1;
        }

        int batteryTemperature = -1;
        try {
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent == null) {
                return batteryTemperature;
            }
            batteryTemperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, batteryTemperature);
            batteryTemperature /= 10;
        } catch (Exception ex) {
            // ignore
        }
        return batteryTemperature;
    }

    /**
     * Cached total RAM. A null context on the first call caches -1, so later calls with a valid
     * context still return -1.
     */
    public static long totalMemoryInMB(Context context) {
        if (VALUE_NOT_SET == sTotalMemoryInMB) {
            sTotalMemoryInMB = getTotalMemoryInMB(context);
        }
        return sTotalMemoryInMB;
    }

    private static long getTotalMemoryInMB(Context context) {
        if (context == null) {
            return VALUE_GET_FAILED;
        }
        // ActivityManager.MemoryInfo.totalMem exists from API 16, so older releases fall back to
        // parsing /proc/meminfo.
        if (16 <= Build.VERSION.SDK_INT) {
            return getTotalMemoryInMBJB(context);
        } else {
            return getTotalMemoryInMBBeforeJB();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static long getTotalMemoryInMBJB(Context context) {
        long totalMemoryInMB = VALUE_GET_FAILED;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return totalMemoryInMB;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // totalMem is in bytes; dividing by 1024*1024 truncates to whole MiB.
            totalMemoryInMB = memoryInfo.totalMem / (1024 * 1024);
        } catch (Exception ex) {
            // ignore
        }
        return totalMemoryInMB;
    }

    /**
     * Reads only the first line of /proc/meminfo, where the kernel reports MemTotal in kB, and
     * takes its first run of digits. Example: "MemTotal: 3906144 kB" -> 3906144 / 1024 = 3814. A
     * null first line makes matcher throw, which gives -1.
     */
    private static long getTotalMemoryInMBBeforeJB() {
        long totalMemoryInMB = VALUE_GET_FAILED;
        BufferedReader memInfoReader = null;
        try {
            memInfoReader = new BufferedReader(new InputStreamReader(new FileInputStream(MEM_INFO_ABS_DIR), UTF8_CHARSET));
            String memTotalLine = memInfoReader.readLine();
            Pattern memoryPattern = Pattern.compile("(\\d+)");
            Matcher memMatcher = memoryPattern.matcher(memTotalLine);
            if (memMatcher.find()) {
                long totalMemory = Long.parseLong(memMatcher.group(1));
                totalMemoryInMB =  totalMemory / 1024;
            }
        } catch (Exception ex) {
            // ignore
        } finally {
            if (memInfoReader != null) {
                try {
                    memInfoReader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return totalMemoryInMB;
    }

    /**
     * Not cached, because available memory changes. availMem is converted from bytes to whole MiB
     * the same way as the total.
     */
    public static long availableMemoryInMB(Context context) {
        if (context == null) {
            return VALUE_GET_FAILED;
        }

        long availableMemoryInMB = VALUE_GET_FAILED;
        try {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return availableMemoryInMB;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            availableMemoryInMB = memoryInfo.availMem / (1024 * 1024);
        } catch (Exception ex) {
            // ignore
        }
        return availableMemoryInMB;
    }

    /**
     * Proportional set size of this process in MiB. Debug.getPss reports kB. Before API 14, the
     * static Process.getPss(int) is looked up by reflection with this pid; if that lookup or call
     * fails, -1 is returned.
     */
    public static long myMemoryInMB() {
        if (14 <= Build.VERSION.SDK_INT) {
            return Debug.getPss() / 1024;
        } else {
            try {
                Method getPssMethod = Process.class.getMethod(GET_PSS_METHOD_NAME, int.class);
                long pss = (Long)getPssMethod.invoke(null, Process.myPid());
                return pss / 1024;
            } catch (Exception e) {
                // ignore
            }
        }
        return VALUE_GET_FAILED;
    }

    /**
     * Bytes received plus bytes sent by this app's uid, as reported by TrafficStats. The figure is
     * cumulative, so callers get a rate by differencing two calls.
     */
    public static long myTrafficInB() {
        int myUid = Process.myUid();
        long rxInB = TrafficStats.getUidRxBytes(myUid);
        long txInB = TrafficStats.getUidTxBytes(myUid);
        return rxInB + txInB;
    }

    /**
     * Cached screen size. The invalid placeholder is non-null, so a failed first lookup is cached
     * as well.
     */
    public static ScreenResolution screenResolution(Context context) {
        if (null == sScreenResolution) {
            sScreenResolution = getScreenResolution(context);
        }
        return sScreenResolution;
    }

    public static ScreenResolution getScreenResolution(Context context) {
        if (context == null) {
            return ScreenResolution.INVALID_SCREEN_RESOLUTION;
        }
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) {
                return ScreenResolution.INVALID_SCREEN_RESOLUTION;
            }
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Fills the metrics of the default display. Whether system bars are excluded depends
            // on the platform's getMetrics behaviour.
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            return new ScreenResolution(displayMetrics.widthPixels, displayMetrics.heightPixels);
        } catch (Exception ex) {
            // ignore
        }
        return ScreenResolution.INVALID_SCREEN_RESOLUTION;
    }

    /**
     * Cached size of the partition holding the app's files directory, in whole MiB. A -1 from a
     * null context is cached.
     */
    public static long totalExternalStorageInMB(Context context) {
        if (VALUE_NOT_SET == sTotalExternalStorageInMB) {
            sTotalExternalStorageInMB = getTotalExternalStorageInMB(context);
        }
        return sTotalExternalStorageInMB;
    }

    private static long getTotalExternalStorageInMB(Context context) {
        if (context == null) {
            return VALUE_GET_FAILED;
        }

        long totalExternalStorageInMB = VALUE_GET_FAILED;
        try {
            // getFilesDir() names the app's internal files directory, so the figure is that
            // partition's size.
            long totalExternalSpaceInByte = context.getFilesDir().getTotalSpace();
            totalExternalStorageInMB = totalExternalSpaceInByte / (1024 * 1024);
        } catch (Exception ex) {
            // ignore
        }
        return totalExternalStorageInMB;
    }

    /**
     * Free space is measured once and cached, so later calls return the first reading rather than
     * current free space.
     */
    public static long freeExternalStorageInMB(Context context) {
        if (VALUE_NOT_SET == sFreeExternalStorageInMB) {
            sFreeExternalStorageInMB = getFreeExternalStorageInMB(context);
        }
        return sFreeExternalStorageInMB;
    }

    private static long getFreeExternalStorageInMB(Context context) {
        if (context == null) {
            return VALUE_GET_FAILED;
        }

        long freeExternalStorageInMB = VALUE_GET_FAILED;
        try {
            long freeExternalSpaceInByte = context.getFilesDir().getFreeSpace();
            freeExternalStorageInMB = freeExternalSpaceInByte / (1024 * 1024);
        } catch (Exception ex) {
            // ignore
        }
        return freeExternalStorageInMB;
    }

    /**
     * CPU times (utime, stime, cutime, cstime) of this process, read from /proc/self/stat.
     */
    private static class MyCpuStatInfo {

        /**
         * Index 16 (cstime) is the highest index read, so at least 17 space-separated fields are
         * required.
         */
        private static final int MIN_CPU_STAT_ITEM_NUM = 17;
        /**
         * An array of nulls; each null becomes -1 in buildCpuStatItem, so an unreadable line gives
         * a getCpuTotal() of -4, which callers treat as failure.
         */
        private static final String[] INVALID_RAW_CPU_STAT_ITEMS = new String[MIN_CPU_STAT_ITEM_NUM];

        /**
         * Always returns an instance. A read error is mapped to a null line, which the constructor
         * turns into all -1 fields.
         */
        public static MyCpuStatInfo get() {
            MyCpuStatInfo myCpuStatInfo = null;
            BufferedReader cpuStatInfoReader = null;
            try {
                cpuStatInfoReader = new BufferedReader(new InputStreamReader(new FileInputStream(MY_STAT_ABS_DIR), UTF8_CHARSET));
                String myStatLine = cpuStatInfoReader.readLine();
                myCpuStatInfo = new MyCpuStatInfo(myStatLine);
            } catch (Exception ex) {
                myCpuStatInfo = new MyCpuStatInfo(null);
            } finally {
                if (cpuStatInfoReader != null) {
                    try {
                        cpuStatInfoReader.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            return myCpuStatInfo;
        }

        private MyCpuStatInfo(String myCpuStatLine) {
            String[] rawCpuStatItems = CpuStatInfoHelper.buildRawCpuStatItems(myCpuStatLine, MIN_CPU_STAT_ITEM_NUM, INVALID_RAW_CPU_STAT_ITEMS);

            // Zero-based 13..16 are the 14th..17th fields of /proc/<pid>/stat: user and system
            // time of the process, then of its waited-for children, all in clock ticks.
            this.utime = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[13]);
            this.stime = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[14]);
            this.cutime = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[15]);
            this.cstime = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[16]);
        }

        /**
         * Process user plus system ticks, without the children's time that getCpuTotal adds.
         */
        public long getCurrentThreadCpuTotal() {
            return utime + stime;
        }

        public long getCpuTotal() {
            return utime + stime + cutime + cstime;
        }

        public final long utime;
        public final long stime;
        public final long cutime;
        public final long cstime;
    }

    /**
     * Parses the first, aggregate "cpu" line of /proc/stat into tick counters summed over all
     * cores.
     */
    private static class TotalCpuStatInfo {

        private static final int MIN_CPU_STAT_ITEM_NUM = 9;
        /**
         * Nine nulls, matching MIN_CPU_STAT_ITEM_NUM, so indices 2..8 are safe and all parse to
         * -1.
         */
        private static final String[] INVALID_RAW_CPU_STAT_ITEMS = new String[9];

        public static TotalCpuStatInfo get() {
            TotalCpuStatInfo totalCpuStatInfo = null;
            BufferedReader cpuStatInfoReader = null;
            try {
                cpuStatInfoReader = new BufferedReader(new InputStreamReader(new FileInputStream(STAT_ABS_DIR), UTF8_CHARSET));
                String statLine = cpuStatInfoReader.readLine();
                totalCpuStatInfo = new TotalCpuStatInfo(statLine);
            } catch (Exception ex) {
                GPMLogger.d("get total cpu stat info failed");
                totalCpuStatInfo = new TotalCpuStatInfo(null);
            } finally {
                if (cpuStatInfoReader != null) {
                    try {
                        cpuStatInfoReader.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            return totalCpuStatInfo;
        }

        private TotalCpuStatInfo(String totalCpuStatLine) {
            String[] rawCpuStatItems = CpuStatInfoHelper.buildRawCpuStatItems(totalCpuStatLine, MIN_CPU_STAT_ITEM_NUM, INVALID_RAW_CPU_STAT_ITEMS);

            // The aggregate line starts "cpu" followed by two spaces. Splitting on a single space
            // yields "cpu", "", then the counters, which is why user is at index 2 rather than 1.
            this.user = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[2]);
            this.nice = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[3]);
            this.system = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[4]);
            this.idle = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[5]);
            this.iowait = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[6]);
            this.irq = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[7]);
            this.softirq = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[8]);
        }

        /**
         * Busy ticks: every counter read here except idle. iowait is counted as busy.
         */
        public long getCpuTotal() {
            return user + nice + system + iowait + irq + softirq;
        }

        /**
         * All seven counters read, including idle; this is the denominator for both usage rates.
         */
        public long getTotal() {
            return user + nice + system + idle + iowait + irq + softirq;
        }

        public final long user;
        public final long nice;
        public final long system;
        public final long idle;
        public final long iowait;
        public final long irq;
        public final long softirq;
    }

    private static class CpuStatInfoHelper {

        private static final String CPU_STAT_ITEM_SPLITTER = " ";

        /**
         * Splits on single spaces and returns the shared invalid array when the line is null or
         * has fewer than minStatItemNum items. Callers may then index up to minStatItemNum - 1
         * without bounds checks.
         */
        public static String[] buildRawCpuStatItems(String rawCpuStatLine, int minStatItemNum, String[] invalidRawCpuStatItems) {
            if (rawCpuStatLine == null) {
                return invalidRawCpuStatItems;
            }

            String[] rawCpuStatItems = rawCpuStatLine.split(CPU_STAT_ITEM_SPLITTER);
            if (minStatItemNum > rawCpuStatItems.length) {
                return invalidRawCpuStatItems;
            }
            return rawCpuStatItems;
        }

        /**
         * Null or non-numeric text, including the empty strings produced by runs of spaces, maps
         * to -1.
         */
        public static long buildCpuStatItem(String rawCpuStatItem) {
            if (rawCpuStatItem == null) {
                return -1;
            }
            try {
                return Long.parseLong(rawCpuStatItem);
            } catch (Exception ex) {
                return -1;
            }
        }
    }

    private static class CpuFileFilter implements FileFilter {

        /**
         * matches() requires the whole name to fit, so "cpufreq", "cpuidle" and "cpu" alone are
         * rejected while "cpu0" and "cpu12" pass.
         */
        private Pattern mCpuFilePattern = Pattern.compile("cpu[0-9]+");

        @Override
        public boolean accept(File pathname) {
            return mCpuFilePattern.matcher(pathname.getName()).matches();
        }
    }

    /**
     * GPU usage strategy. The base class is the fallback and reports -1. The subclasses override
     * getGpuUsageRate to read a vendor file and fall back to the base -1 on any failure.
     */
    private static class Processor {

        public float getGpuUsageRate() {
            return -1;
        }

        /**
         * Resolved once during class initialisation, so a vendor file that appears later is not
         * picked up.
         */
        public static final Processor MY_PROCESSOR = findMyProcessor();

        /**
         * Probes the subclasses in a fixed order and takes the first whose file exists. A device
         * exposing both files gets the kgsl-based one.
         */
        private static Processor findMyProcessor() {
            Processor processor = QualcommProcessor.buildIfSupported();
            if (processor != null) {
                return processor;
            }
            processor = MTKProcessor.buildIfSupported();
            if (processor != null) {
                return processor;
            }
            return new Processor();
        }

        private static class QualcommProcessor extends Processor {

            private static final String GPU_BUSY_ABS_DIR = "/sys/class/kgsl/kgsl-3d0/gpubusy";
            private static final String GPU_BUSY_INFO_SPLITTER = "\\s+";

            private QualcommProcessor() {
                super();
            }

            /**
             * Selection depends only on whether the file exists. Readability is not checked here,
             * so an unreadable file yields -1 at read time.
             */
            static Processor buildIfSupported() {
                File gpuBusyFile = new File(GPU_BUSY_ABS_DIR);
                if (gpuBusyFile.exists()) {
                    return new QualcommProcessor();
                }
                return null;
            }

            /**
             * Expects the first line to hold busy and total counts separated by whitespace. It
             * returns busy*100/total; "1500 6000" gives 25.0. A zero total returns -1, and fewer
             * than two tokens or non-numeric text throws and is caught, also returning -1.
             */
            @Override
            public float getGpuUsageRate() {
                BufferedReader gpuBusyReader = null;
                try {
                    gpuBusyReader = new BufferedReader(new InputStreamReader(new FileInputStream(GPU_BUSY_ABS_DIR), UTF8_CHARSET));
                    String gpuBusyInfosLine = gpuBusyReader.readLine();
                    if (gpuBusyInfosLine == null) {
                        return super.getGpuUsageRate();
                    }
                    String[] rawGpuBusyInfos = gpuBusyInfosLine.trim().split(GPU_BUSY_INFO_SPLITTER);
                    long gpuBusyTime = Long.parseLong(rawGpuBusyInfos[0]);
                    long gpuTotalTime = Long.parseLong(rawGpuBusyInfos[1]);
                    if (0 == gpuTotalTime) {
                        return super.getGpuUsageRate();
                    }
                    return gpuBusyTime * 100f / gpuTotalTime;
                } catch (Exception e) {
                    // ignore
                } finally {
                    if (gpuBusyReader != null) {
                        try {
                            gpuBusyReader.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
                return super.getGpuUsageRate();
            }
        }

        private static class MTKProcessor extends Processor {

            private static final String UTILIZATION_ABS_DIR = "/proc/mali/utilization";

            private MTKProcessor() {
                super();
            }

            static Processor buildIfSupported() {
                File utilizationFile = new File(UTILIZATION_ABS_DIR);
                if (utilizationFile.exists()) {
                    return new MTKProcessor();
                }
                return null;
            }

            /**
             * Takes the text between the first '=' and the next '/' as a percentage; a line whose
             * text after '=' is "37/…" gives 37.0. Without '=', beginIndex becomes 0. Without a
             * following '/', substring throws and -1 is returned.
             */
            @Override
            public float getGpuUsageRate() {
                BufferedReader utilizationReader = null;
                try {
                    utilizationReader = new BufferedReader(new InputStreamReader(new FileInputStream(UTILIZATION_ABS_DIR), UTF8_CHARSET));
                    String utilizationLine = utilizationReader.readLine();
                    if (utilizationLine == null) {
                        return super.getGpuUsageRate();
                    }
                    int beginIndex = utilizationLine.indexOf("=") + 1;
                    int endIndex = utilizationLine.indexOf("/", beginIndex);
                    String gpuUsageRateStr = utilizationLine.substring(beginIndex, endIndex);
                    return Float.parseFloat(gpuUsageRateStr);
                } catch (Exception e) {
                    // ignore
                } finally {
                    if (utilizationReader != null) {
                        try {
                            utilizationReader.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
                return super.getGpuUsageRate();
            }
        }
    }

    /**
     * Immutable width and height in pixels. INVALID_SCREEN_RESOLUTION uses -1 for both and stands
     * for a failed lookup.
     */
    public static class ScreenResolution {
        public ScreenResolution(int widthInPx, int heightInPx) {
            this.widthInPx = widthInPx;
            this.heightInPx = heightInPx;
        }

        @Override
        public String toString() {
            // Height is printed first, so width 1080 and height 2340 give "2340x1080".
            return heightInPx + "x" + widthInPx;
        }

        public final int widthInPx;
        public final int heightInPx;
        public static final ScreenResolution INVALID_SCREEN_RESOLUTION = new ScreenResolution(-1, -1);
    }
}
