/*
 * Collects a snapshot of device, OS, app and environment facts in the constructor and hands them
 * to native code through GPMNativeHelper. The constructor first gives every field an empty or zero
 * default, then initDeviceInfo gathers locale, time zone, internal storage, SDK level, ABI and
 * optional IDs, after which the constructor adds package version, GPU strings, SoC, memory, CPU
 * core and frequency data and screen metrics. Most helpers read Linux pseudo-files under /proc and
 * /sys and return fallback values such as "NA", -1 or 8 instead of throwing. Root and emulator
 * hints come back as small integer codes and bitmasks whose meaning depends on the order of the
 * path tables.
 */
package com.tencent.gcloud.gpm.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tencent.gcloud.gpm.apm.EngineMetaInfoHandler;
import com.tencent.gcloud.gpm.gem.base.sys.Hardware;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.share.TGPAHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class DeviceInfoHelper {
    public String mAndroidId;
    public int mAppBuildVersion;
    public String mAppDistVersion;
    public String mBrand;
    public String mBundleId;
    public long mCpuCore;
    public String mCpuName;
    private String mCountry;
    public String mDeviceId;
    /**
     * External flash sizes are set to 0 in initDeviceInfo and passed to native unchanged;
     * getExternalFlashSz does not write them.
     */
    private int mEfAvailableSz;
    private int mEfSz;
    public String mEngineVersion;
    public String mExtDir;
    public String mGfxRenderer;
    public String mGfxVendor;
    public String mGfxVersion;
    /**
     * Internal flash total and free space in MB, narrowed to int from the pair getPathSz returns.
     */
    private int mIfAvailableSz;
    private int mIfSz;
    private String mLanguage;
    public String mMacAddr;
    /**
     * Frequencies are stored as GHz times 1000 (roughly MHz), derived from getCpuFreq.
     */
    public long mMaxCpuFreq;
    public long mMinCpuFreq;
    public String mModel;
    public int mOsSDKLevel;
    public String mQIMEI;
    /**
     * Holds Build-style BRAND, while mBrand holds the manufacturer; both come from Hardware.
     */
    public String mQccBrand;
    private int mScreenHeight;
    private int mScreenWidth;
    public String mSysVersion;
    private String mTGPAXid;
    public long mTotalMem;
    public long mTotalSpace;
    private String mTimeZone;
    private String mTimeZoneGMT;
    /**
     * Raw offset only, so daylight saving is not included; UTC+8 gives 28800000 ms / 1000 = 28800.
     */
    private int mTimeZoneOffsetInSecond;
    private String mAbi;
    private String mSoc;

    /**
     * All work happens here: defaults first, then data gathering, then two native calls. Any
     * exception inside the outer try is logged and stops the remaining steps, so the public fields
     * keep whatever was filled so far and the rest stay "" or 0 rather than null.
     */
    public DeviceInfoHelper(Context context, String version) {
        mAndroidId = "";
        mBrand = "";
        mModel = "";
        mQccBrand = "";
        mBundleId = "";
        mCpuCore = 0;
        mMaxCpuFreq = 0;
        mMinCpuFreq = 0;
        mCpuName = "";
        mSysVersion = "";
        mTotalMem = 0;
        mDeviceId = "";
        mMacAddr = "";
        mQIMEI = "";
        mGfxVendor = "";
        mGfxRenderer = "";
        mGfxVersion = "";
        mAppDistVersion = "";
        mEngineVersion = "";
        mExtDir = "";
        mCountry = "";
        mLanguage = "";
        mTimeZone = "";
        mTimeZoneGMT = "";
        mTimeZoneOffsetInSecond = 0;
        mAbi = "";
        mTGPAXid = "";
        mSoc = "";
        mScreenWidth = 0;
        mScreenHeight = 0;
        // Must be assigned before initDeviceInfo, which reads mContext for the storage and GPU
        // queries.
        mContext = context;
        try {
            initDeviceInfo();
            mTGPAXid = TGPAHelper.getXid();
            // Falls back to ("N/A", -1) when package data is unavailable, so the later unboxing of
            // getRight() does not meet null.
            Pair<String, Integer> PkgVersionInfo = getPkgVersionInfo(context);
            mAppDistVersion = PkgVersionInfo.getLeft();
            mAppBuildVersion = PkgVersionInfo.getRight();
            mEngineVersion = version;
            EngineMetaInfoHandler.GpuInfo tempGfx = EngineMetaInfoHandler.getGpuInfo(mContext, true);
            mGfxVendor = tempGfx.getVendor();
            mGfxRenderer = tempGfx.getRender();
            mGfxVersion = tempGfx.getVersion();
            mSoc = getHardwareInfo();
            GPMLogger.d("SOC: " + mSoc);
            // Can be -1 if /proc/meminfo cannot be parsed or 0 if it is empty; the value is later
            // cast to int for native.
            mTotalMem = getMemoryinMB();
            // A failure to resolve the external files directory is contained here so it does not
            // abort the rest of the constructor.
            try {
                File extDir = context.getExternalFilesDir("");
                if (extDir != null) {
                    mExtDir = extDir.getPath();
                }
            } catch (Exception e) {
                GPMLogger.e("get external path error");
                mExtDir = "";
            }

            mBrand = Hardware.MANUFACTURER;
            mQccBrand = Hardware.BRAND;
            mModel = Hardware.MODEL;
            mBundleId = context.getPackageName();
            // Clamped to 1..31 with 8 as fallback, so the frequency loop below always has a
            // positive bound.
            mCpuCore = getCpuCoreNum();
            // The pair is (max, min) in GHz; e.g. a core reporting 2841600 kHz becomes 2.85 after
            // rounding, then about 2850 here. The second call reuses the cached pair when both
            // values are positive.
            mMaxCpuFreq = (int) (getCpuFreq((int) mCpuCore).getLeft() * 1000);
            mMinCpuFreq = (int) (getCpuFreq((int) mCpuCore).getRight() * 1000);
            // Same source as mSoc, so both fields hold the same /proc/cpuinfo Hardware value.
            mCpuName = getHardwareInfo();
            mSysVersion = android.os.Build.VERSION.RELEASE;

            // If the window manager is missing or throws, dm keeps its default zero size and dpi,
            // and zeros are sent to native.
            DisplayMetrics dm = new DisplayMetrics();
            try {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (null != windowManager) {
                    // getRealMetrics (API 17+) reports the full display including system bars;
                    // older releases only offer the app-area metrics.
                    if (Build.VERSION.SDK_INT >= 17) {
                        windowManager.getDefaultDisplay().getRealMetrics(dm);
                    } else {
                        windowManager.getDefaultDisplay().getMetrics(dm);
                    }
                }
            } catch (Exception e) {
                GPMLogger.d("get display info error" + e.getMessage());
            }
            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;
            Pair<Long, Long> VmInfo = GetVmInfo();
            // Argument order must match the native signature exactly; root code, dpi, 5 GHz
            // support and the two VM bitmasks are computed on the spot rather than stored in
            // fields.
            GPMNativeHelper.initNativeDeviceInfo(
                    mMacAddr,
                    mDeviceId,
                    mBrand,
                    mModel,
                    mAbi,
                    mGfxVendor,
                    mGfxRenderer,
                    mGfxVersion,
                    (int) mCpuCore,
                    (int) mTotalMem,
                    (int) mMaxCpuFreq,
                    (int) mMinCpuFreq,
                    mOsSDKLevel,
                    mSysVersion,
                    mDeviceId,
                    mSoc,
                    mIfSz,
                    mIfAvailableSz,
                    mEfSz,
                    mEfAvailableSz,
                    mCountry,
                    mTimeZone,
                    mTGPAXid,
                    mQIMEI,
                    mEngineVersion,
                    mExtDir,
                    mScreenWidth,
                    mScreenHeight,
                    isDeviceRooted(),
                    dm.xdpi,
                    dm.ydpi,
                    isWifiEnable5GHz(context),
                    mTimeZoneOffsetInSecond,
                    mTimeZoneGMT,
                    mLanguage,
                    VmInfo.getLeft(),
                    VmInfo.getRight());

            // Sends the GPU strings again alongside engine metadata, with booleans encoded as 1 or
            // 0 for the native side.
            EngineMetaInfoHandler info = EngineMetaInfoHandler.getEngineMetaInfo();
            GPMNativeHelper.nativeSetEngineInfo(
                    mGfxVendor,
                    mGfxRenderer,
                    mGfxVersion,
                    info.getEngineVersion(),
                    info.getGraphicApi(),
                    info.getGraphicMemInfo(),
                    info.isGraphicMT() ? 1 : 0,
                    info.getSupportRenderTargetCount(),
                    info.isOpenGLES() ? 1 : 0,
                    info.getBuildType());

        } catch (Exception e) {
            GPMLogger.e("init error: " + e.getMessage());
        }
    }

    /**
     * On API 21+ the supported ABIs are concatenated with no separator, e.g. "arm64-v8a" and
     * "armeabi-v7a" give "arm64-v8aarmeabi-v7a"; a null array yields "na" and older releases give
     * the single CPU_ABI.
     */
    private static String getCpuABI() {
        String abi = "na";
        if (Build.VERSION.SDK_INT >= 21) {
            StringBuffer sb = new StringBuffer();
            String[] cpuAbis = Build.SUPPORTED_ABIS;
            if (null == cpuAbis) {
                return abi;
            }

            for (int i = 0; i < cpuAbis.length; ++i) {
                sb.append(cpuAbis[i]);
            }

            return sb.toString();
        } else {
            return Build.CPU_ABI;
        }
    }

    /**
     * Relies on mContext being set. The first block copies IDs and total space from TDMInfoHelper
     * only when the class com.minomex.tdm.MinoMex can be loaded; otherwise those fields keep their
     * "" or 0 defaults.
     */
    private void initDeviceInfo() {
        try {
            Class.forName("com.minomex.tdm.MinoMex");
            TDMInfoHelper tdmInfoHelper = new TDMInfoHelper();
            mAndroidId = tdmInfoHelper.mAndroidId;
            mDeviceId = tdmInfoHelper.mDeviceId;
            mMacAddr = tdmInfoHelper.mMacAddr;
            mTotalSpace = tdmInfoHelper.mTotalSpace;
            mQIMEI = tdmInfoHelper.mQIMEI;
        } catch (ClassNotFoundException e) {
            GPMLogger.d("do not use tdm info");
        }
        // Null checks here keep the strings non-null for the native call.
        mCountry = Locale.getDefault().getCountry();
        if (mCountry == null) {
            mCountry = "";
        }

        mLanguage = Locale.getDefault().getLanguage();
        TimeZone tz = TimeZone.getDefault();
        mTimeZone = tz.getID();
        mTimeZoneGMT = tz.getDisplayName(false, TimeZone.SHORT);
        mTimeZoneOffsetInSecond = tz.getRawOffset() / 1000;

        if (mTimeZone == null) {
            mTimeZone = "";
        }

        // getPathSz returns (0, 0) for a null directory, so the intValue calls never see null.
        Pair<Long, Long> InternalFlashSz = getInternalFlashSz(mContext);
        mIfSz = InternalFlashSz.getLeft().intValue();
        mIfAvailableSz = InternalFlashSz.getRight().intValue();

        mEfSz = 0;
        mEfAvailableSz = 0;

        mOsSDKLevel = Build.VERSION.SDK_INT;
        mAbi = getCpuABI();

        // GPU info is queried here and again in the constructor, which overwrites these three
        // fields with the second result.
        EngineMetaInfoHandler.GpuInfo info = EngineMetaInfoHandler.getGpuInfo(mContext, true);
        mGfxVendor = info.getVendor();
        mGfxRenderer = info.getRender();
        mGfxVersion = info.getVersion();
    }

    /**
     * Returns (total MB, available MB) for the filesystem holding the path, or (0, 0) for null.
     * API 18+ uses the long getters; older releases use the int variants.
     */
    private static Pair<Long, Long> getPathSz(File pathName) {
        if (pathName == null) {
            return new Pair<Long, Long>(0L, 0L);
        }

        final String path = pathName.getPath();
        StatFs sf = new StatFs(path);
        long blockSizeLong;
        long blockCountLong;
        long availBlockLong;
        if (Build.VERSION.SDK_INT >= 18) {
            blockSizeLong = sf.getBlockSizeLong();
            blockCountLong = sf.getBlockCountLong();
            availBlockLong = sf.getAvailableBlocksLong();
        } else {
            blockSizeLong = sf.getBlockSize();
            blockCountLong = sf.getBlockCount();
            availBlockLong = sf.getAvailableBlocks();
        }

        // Shifting by 20 divides bytes by 1048576; e.g. 4096-byte blocks times 1000000 blocks is
        // 4096000000 bytes, giving 3906 MB.
        Long totleSz = ((blockCountLong * blockSizeLong) >> 20);
        Long leftSz = ((availBlockLong * blockSizeLong) >> 20);
        return new Pair<Long, Long>(totleSz, leftSz);
    }

    /**
     * True when /proc/mounts lists a vold block device mounted as vfat or under /mnt that is not a
     * secure, asec, obb, device-mapper or tmpfs mount. Read errors are logged and give false.
     */
    private boolean checkMountStat() {
        BufferedReader bufferReader = null;
        try {
            bufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/mounts")), "UTF-8"));
            String line;
            while ((line = bufferReader.readLine()) != null) {
                if ((line.contains("vfat") || line.contains("/mnt"))
                        && line.contains("/dev/block/vold")
                        && !line.contains("/mnt/secure")
                        && !line.contains("/mnt/asec")
                        && !line.contains("/mnt/obb")
                        && !line.contains("/dev/mapper")
                        && !line.contains("tmpfs")) {
                    return true;
                }
            }
        } catch (Exception e) {
            GPMLogger.e("checkMountStat1" + e.getMessage());
        } finally {
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (IOException e) {
                    GPMLogger.e("checkMountStat2" + e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Uses reflection on StorageManager.getVolumeList and StorageVolume getPath/isRemovable,
     * returning the path of the first removable volume. Returns null when no storage service
     * exists, no volume is removable, or one of the caught reflection exceptions occurs.
     */
    private String getExtendedMemoryPath(Context mContext) {
        StorageManager mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        if (mStorageManager == null)
            return null;
        try {
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            if (storageVolumeClazz == null)
                return null;
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            if (getVolumeList == null)
                return null;
            Method getPath = storageVolumeClazz.getMethod("getPath");
            if (getPath == null)
                return null;
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            if (isRemovable == null)
                return null;
            Object result = getVolumeList.invoke(mStorageManager);
            if (result == null)
                return null;

            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                if (storageVolumeElement != null) {
                    Object path = getPath.invoke(storageVolumeElement);
                    Object rm = isRemovable.invoke(storageVolumeElement);
                    if (path != null && rm != null) {
                        String pathStr = String.valueOf(path);
                        // isRemovable returns a boxed Boolean, so its string form is parsed back
                        // to a boolean.
                        boolean removable = Boolean.parseBoolean(String.valueOf(rm));
                        if (removable) {
                            return pathStr;
                        }

                    }
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each early exit returns a distinct marker pair, (1,1) when no matching mount is found, (2,2)
     * when no removable volume path is found, (3,3) when the File cannot be built, so callers can
     * tell which step stopped; otherwise real sizes in MB.
     */
    public Pair<Long, Long> getExternalFlashSz(Context context) {
        if (!checkMountStat()) {
            return new Pair<Long, Long>(1L, 1L);
        }
        String exPath = getExtendedMemoryPath(context);
        if (exPath == null) {
            return new Pair<Long, Long>(2L, 2L);
        }
        GPMLogger.d("ExternalFlashSz is :" + exPath);
        File PathName = null;
        try {
            PathName = new File(exPath);
        } catch (Exception e) {
            GPMLogger.e("ExternalMem error: " + e.getMessage());
            return new Pair<Long, Long>(3L, 3L);
        }
        return getPathSz(PathName);
    }

    /**
     * Measures the data partition returned by Environment.getDataDirectory; the context argument
     * is not read.
     */
    public static Pair<Long, Long> getInternalFlashSz(Context context) {
        File PathName = Environment.getDataDirectory();
        if (PathName == null) {
            new Pair<Long, Long>(0L, 0L);
        }
        return getPathSz(PathName);
    }

    /**
     * Returns (versionName, versionCode), or ("N/A", -1) when the context, application info,
     * package manager, package info or versionName is missing.
     */
    public static Pair<String, Integer> getPkgVersionInfo(Context mContext) {
        if (mContext == null || null == mContext.getApplicationInfo()) {
            return new Pair<String, Integer>("N/A", -1);
        }

        PackageManager packageManager = mContext.getPackageManager();
        if (null == packageManager) {
            return new Pair<String, Integer>("N/A", -1);
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (null == packageInfo || null == packageInfo.versionName) {
            return new Pair<String, Integer>("N/A", -1);
        }

        return new Pair<String, Integer>(packageInfo.versionName, packageInfo.versionCode);
    }

    public void setEngineVersion(String engineVersion) {
        mEngineVersion = engineVersion;
    }

    /**
     * Substring match over the concatenated ABI list, so any supported x86 variant, including
     * x86_64, makes this true.
     */
    public static boolean isArch86() {
        String cpuArch = getCpuABI();
        return cpuArch.toLowerCase().contains("x86");
    }

    /**
     * Counts entries under /sys/devices/system/cpu whose whole name is "cpu" plus one digit, so
     * cpu0..cpu9 are counted and names such as cpufreq or cpu10 are not. A null listing or
     * exception keeps the default 8.
     */
    public static int getCpuCoreNum() {
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        // Default used whenever the directory listing fails.
        int cpuCoreNum = 8;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            if (files != null) {
                cpuCoreNum = files.length;
            }
        } catch (Exception e) {
            // ignore
        }
        // 防止上面逻辑异常导致返回值大于32或不大于0
        if (cpuCoreNum >= 32)
            cpuCoreNum = 8;
        if (cpuCoreNum <= 0)
            cpuCoreNum = 8;
        return cpuCoreNum;
    }

    /**
     * Returns the value after the first line of /proc/cpuinfo containing "Hardware", trimmed and
     * lower-cased, with the fixed vendor prefix in endFilterString removed when something follows
     * it. Returns "NA" when no line matches or the line has no value, and "N/A" when reading
     * throws.
     */
    public static String getHardwareInfo() {
        final String endFilterString = "qualcomm technologies, inc ";
        final String cpuHardwareTag = "Hardware";
        final String filePath = "/proc/cpuinfo";
        BufferedReader fReader = null;
        try {
            fReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8), 8192);
            String str;
            while ((str = fReader.readLine()) != null) {
                // contains is case-sensitive and only the first matching line is used; the method
                // returns on it either way.
                if (!str.contains(cpuHardwareTag)) {
                    continue;
                }
                String[] temp = str.split(":");
                if (temp == null || temp.length < 2) {
                    return "NA";
                }

                if (temp[1] == null) {
                    return "NA";
                }

                String subTemp = temp[1].trim().toLowerCase(Locale.ENGLISH);
                // The length check keeps a value equal to the bare prefix from being cut down to
                // an empty string.
                if (subTemp.startsWith(endFilterString) && subTemp.length() > endFilterString.length()) {
                    subTemp = subTemp.substring(endFilterString.length());
                    subTemp = subTemp.trim();
                    if (subTemp == null || subTemp.length() == 0) {
                        return "NA";
                    }
                    return subTemp;
                } else {
                    return subTemp;
                }
            }
            return "NA";
        } catch (Exception e) {
            // ignore
        } finally {
            if (fReader != null) {
                try {
                    fReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return "N/A";
    }

    /**
     * Process-wide cache of (max, min) in GHz; -1 marks it as not yet computed.
     */
    private static Pair<Float, Float> sCPUFreqPair = new Pair<>(-1f, -1f);

    /**
     * Reads each core's maximum frequency and returns (highest, lowest) of those maxima, so min
     * here is the slowest core's top speed, not a minimum frequency. Values at or below 0.1
     * (failed or empty reads) are ignored. The cache is only reused when both parts are positive,
     * so a run where no core was readable is retried next time.
     */
    static Pair<Float, Float> getCpuFreq(int CpuCoreNum) {
        if (sCPUFreqPair.getLeft() > 0.0F && sCPUFreqPair.getRight() > 0.0F) {
            return sCPUFreqPair;
        }

        // Start values outside any real range: if no core is readable, the pair stays (0, 10).
        float min = 10f;
        float max = 0.0f;
        for (int i = 0; i < CpuCoreNum; i++) {
            final float temp = getTargetCpuFreq(i, CPUFREQ.MAX);
            if (temp > 0.1f && temp < min) {
                min = temp;
            }
            if ((temp > 0.1f && max < temp)) {
                max = temp;
            }
        }

        GPMLogger.i("FREQ: " + min + "  " + max);
        sCPUFreqPair = new Pair<>(max, min);
        return sCPUFreqPair;
    }

    enum CPUFREQ {
        MIN, MAX
    }

    /**
     * Reads the cpufreq file for one core and converts its kHz value to GHz rounded up to two
     * decimals. Returns -1 on IO or parse failure and 0 for an empty file.
     */
    private static float getTargetCpuFreq(int index, CPUFREQ freq) {
        String result;
        String path;
        if (freq == CPUFREQ.MIN)
            path = "/sys/devices/system/cpu/cpu" + index + "/cpufreq/cpuinfo_min_freq";
        else if (freq == CPUFREQ.MAX)
            path = "/sys/devices/system/cpu/cpu" + index + "/cpufreq/cpuinfo_max_freq";
        else
            return -1.0f;

        float targetFreq = 0.0f;
        java.io.BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), StandardCharsets.UTF_8));
            result = br.readLine();
            if ((result != null) && (!result.trim().equals(""))) {
                result = result.trim();
                // Dividing kHz by 1000000 gives GHz, e.g. 2841600 becomes about 2.8416.
                float cpuMinFreq = (float) (Float.parseFloat(result.trim()) / 1000000.0f);
                // RoundingMode.UP rounds away from zero, so 2.8416 becomes 2.85 rather than 2.84.
                BigDecimal bg = (new BigDecimal(cpuMinFreq)).setScale(2, RoundingMode.UP);
                targetFreq = bg.floatValue();
            }
        } catch (java.io.IOException io) {
            return -1.0f;
        } catch (NumberFormatException num) {
            return -1.0f;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException io2) {
                }
            }
        }
        return targetFreq;
    }

    /**
     * Parses the first line of /proc/meminfo, normally "MemTotal: <n> kB", and returns n >> 10,
     * i.e. MB; e.g. 3809280 kB gives 3720. Returns 0 for an empty file and -1 when the line cannot
     * be parsed.
     */
    public static int getMemoryinMB() {
        BufferedReader localBufferedReader = null;
        final String filePath = "/proc/meminfo";
        int memory = -1;
        try {
            InputStreamReader localInputStreamReader = new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8);
            localBufferedReader = new BufferedReader(localInputStreamReader, 8192);
            String initial_memory = localBufferedReader.readLine();
            if (initial_memory == null) {
                return 0;
            }

            // Splitting on whitespace puts the number at index 1; a line with no second token
            // throws inside the try and leaves -1.
            String[] arrayOfString = initial_memory.split("\\s+");
            if (arrayOfString == null || arrayOfString.length < 1) {
                return memory;
            }

            memory = Integer.valueOf(arrayOfString[1]).intValue() >> 10;
        } catch (Exception e) {
        } finally {
            if (localBufferedReader != null) {
                try {
                    localBufferedReader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return memory;
    }

    /**
     * Returns 100 when Build.TAGS contains "test-keys", else the 1-based position in SU_FILES of
     * the first path that exists (e.g. /sbin/su gives 3), else 0.
     */
    public static int isDeviceRooted() {
        int suFileIndex = 0;
        boolean isSuFileExist = false;
        // Stops at the first existing path, so the returned index depends on the table order.
        for (String suFile : SU_FILES) {
            suFileIndex++;
            if (new File(suFile).exists()) {
                isSuFileExist = true;
                break;
            }
        }

        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return 100;
        }

        return isSuFileExist ? suFileIndex : 0;
    }

    /**
     * Returns false below API 21, where the band query is not available.
     */
    public static boolean isWifiEnable5GHz(Context context) {
        boolean rt = false;
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            rt = wifiManager.is5GHzBandSupported();
        }
        return rt;
    }

    /**
     * Order matters: isDeviceRooted reports the 1-based position of the first existing entry, so
     * reordering changes the reported codes.
     */
    private static final String[] SU_FILES = {
            "/su",
            "/su/bin/su",
            "/sbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            "/system/xbin/su",
            "/system/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/system/bin/cufsdosck",
            "/system/xbin/cufsdosck",
            "/system/bin/cufsmgr",
            "/system/xbin/cufsmgr",
            "/system/bin/cufaevdd",
            "/system/xbin/cufaevdd",
            "/system/bin/conbb",
            "/system/xbin/conbb"
    };

    /**
     * Each entry's index is its bit in the first mask from GetVmInfo, so entries must only be
     * appended to keep earlier codes stable.
     */
    private static final String[] VM_INFO_FILES = {
            "/system/lib/vbox",
            "/system/lib/ko",
            "/system/bin/qemud",
            "/system/bin/qemu-props",
            "/sys/bus/virtio",
            "/sys/class/misc/vbox",
            "/sys/class/misc/vhost",
            "/sys/class/misc/qemu",
    };

    /**
     * Each (file, keyword) pair's index is its bit in the second mask from GetVmInfo; the same
     * ordering rule applies.
     */
    private static final Pair<String, String>[] VM_INFO_FILES_WITH_KEYWORDS = new Pair[]{
            new Pair<>("/proc/iomem", "qemu-pipe"),
            new Pair<>("/proc/iomem", "goldfish"),
            new Pair<>("/proc/iomem", "vbox"),
            new Pair<>("/proc/ioports", "virtio"),
            new Pair<>("/proc/ioports", "goldfish"),
            new Pair<>("/proc/misc", "vbox"),
            new Pair<>("/proc/misc", "qemu"),
            new Pair<>("/proc/kallsyms", "goldfish"),
            new Pair<>("/proc/kallsyms", "qemu"),
            new Pair<>("/proc/kallsyms", "kvm"),
            new Pair<>("/proc/kallsyms", "vbox")
    };

    /**
     * True when any line of the file contains the keyword. A missing file gives false; read errors
     * are logged and give false.
     */
    private static boolean containsKeyword(String filePathStr, String keyword) {
        boolean ret = false;
        BufferedReader reader = null;
        try {
            File file = new File(filePathStr);
            if (!file.exists()) {
                return false;
            }

            reader = new BufferedReader(new FileReader(filePathStr));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(keyword)) {
                    ret = true;
                    break;
                }
            }
        } catch (Exception e) {
            GPMLogger.e(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    GPMLogger.e(e.getMessage());
                }
            }
        }
        return ret;
    }

    /**
     * Returns two bitmasks of emulator hints: left has bit i set when VM_INFO_FILES[i] exists,
     * right has bit i set when VM_INFO_FILES_WITH_KEYWORDS[i] matches. E.g. /system/bin/qemud
     * (index 2) plus /sys/bus/virtio (index 4) gives 4 + 16 = 20. Any Throwable is logged and the
     * bits set so far are returned.
     */
    public static Pair<Long, Long> GetVmInfo() {
        long ret1 = 0;
        long ret2 = 0;
        try {
            for (int i = 0; i < VM_INFO_FILES.length; i++) {
                File file = new File(VM_INFO_FILES[i]);
                if (file.exists()) {
                    // The int shift is safe for these tables because both are shorter than 31
                    // entries.
                    ret1 += 1 << i;
                    GPMLogger.w(VM_INFO_FILES[i] + " exist vm info file");
                }
            }
            for (int i = 0; i < VM_INFO_FILES_WITH_KEYWORDS.length; i++) {
                Pair<String, String> pair = VM_INFO_FILES_WITH_KEYWORDS[i];
                if (containsKeyword(pair.getLeft(), pair.getRight())) {
                    ret2 += 1 << i;
                    GPMLogger.w(pair.getLeft() + " contains vm info " + pair.getRight());
                }
            }
        } catch (Throwable t) {
            GPMLogger.e(t.getMessage());
        }
        return new Pair<>(ret1, ret2);
    }

    /**
     * Set by the constructor before initDeviceInfo runs; getExtendedMemoryPath takes its own
     * context parameter instead of this field.
     */
    private Context mContext;
}
