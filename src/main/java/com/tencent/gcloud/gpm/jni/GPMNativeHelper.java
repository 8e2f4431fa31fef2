/*
 * Declares only static native methods, with no Java bodies or state, so each call goes straight
 * across JNI into the native library. Any call made before that library is loaded throws
 * UnsatisfiedLinkError. Arguments are plain values and strings that the native side reads by
 * position and type. The parameter lists here therefore have to stay in step with the native
 * definitions.
 */
package com.tencent.gcloud.gpm.jni;

import com.tencent.gcloud.gpm.apm.EngineMetaInfoHandler;
import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;

/**
 * The Java face of libGPM, which GPMAgent loads. initNativeCCStrategy fills the strategy's fields
 * from the native cloud control, the way JNI sets fields.
 */
public class GPMNativeHelper {
    // session, device and engine
    public static native void initNativeSession(String appId, int sdkVersion, String sdkVersionName, String appDistVersion,
                                                int appBuildVersion, int engineType, int bootTimeSec, int randSeed, String bundleId,
                                                String sessionId, String universalSessionId, long uuidHigh, long uuidLow,
                                                int subVersion, boolean debug);

    /**
     * Takes thirty-seven positional arguments, many of them Strings or ints next to each other.
     * The compiler accepts two swapped arguments of the same type, so a slip at a call site only
     * shows up in the reported device data.
     */
    public static native void initNativeDeviceInfo(String mac, String deviceId, String brand, String model, String abi,
                                                   String gfxVendor, String gfxRenderer, String gfxVersion, int cpuCores,
                                                   int memMB, int maxCpuMHz, int minCpuMHz, int sdkLevel, String osVersion,
                                                   String deviceId2, String soc, int innerFlashMB, int innerFlashFreeMB,
                                                   int extFlashMB, int extFlashFreeMB, String country, String timeZone,
                                                   String tgpaXid, String qimei, String engineVersion, String extDir,
                                                   int screenWidth, int screenHeight, int rooted, float xdpi, float ydpi,
                                                   boolean wifi5G, int timeZoneOffsetSec, String timeZoneShort, String language,
                                                   long vmFileMask, long vmKeywordMask);

    public static native void nativeSetEngineInfo(String gfxVendor, String gfxRenderer, String gfxVersion, String engineVersion,
                                                  int graphicsApi, int graphicsMemSize, int graphicsMT, int renderTargetCount,
                                                  int openGLES, int buildType);

    public static native void nativeSetGfxInfo(String vendor, String renderer, String version);

    /**
     * Native code builds and returns the EngineMetaInfoHandler.GpuInfo object. That nested class's
     * name and package are therefore part of this binding.
     */
    public static native EngineMetaInfoHandler.GpuInfo getGpuInfoByVulkan();

    public static native String getPlatformInfo();

    /**
     * Pass an already constructed APMCCStrategy. Native code writes its fields by name, so
     * renaming or retyping those fields breaks the fill with no compile error.
     */
    public static native void initNativeCCStrategy(APMCCStrategy strategy);

    // logging and modes
    public static native void nativeLogger(int level, String message);

    public static native void enableDebugMode();

    public static native void enableVerboseMode();

    public static native void enableStandaloneReport();

    public static native void startNativeMonitoring();

    // scenes, events and settings
    public static native void levelControl(int sceneIndex, int operation, int quality, String name, String uuid);

    public static native void postPause(int state);

    public static native void setGameActivity(String activityName);

    public static native void postEvent(int key, String value);

    public static native void setOpenId(String openId);

    public static native void setQuality(int quality, int stars);

    public static native void setRevisedVersion(String version);

    public static native void setTargetFramerate(int framerate);

    public static native void setDeviceClass(int deviceClass);

    public static native void postCoordinates(float x, float y, float z, float pitch, float yaw, float roll);

    public static native void postStartUpTime(long startUpMs, long processStartMs, boolean firstLaunch);

    public static native void syncServerTime(long serverTime, long localTime, int source);

    /**
     * StepEventPortal maps each step onto these slots. eventName is the category, and value1 to
     * value3 are step id, status and result code. value4 is the ms since that category's previous
     * step, or 0 for its first. sessionId is the category's link id, and null text or extra arrive
     * as "NA". For example, two steps posted 250 ms apart give value4 = 250 on the second.
     */
    public static native void packetAndSendByTDM(String eventName, int value1, int value2, int value3, String text,
                                                 int netState, long timeMs, int value4, int rand, String sessionId,
                                                 String csDeviceId, String universalSessionId, String extra);

    /**
     * Under default JNI linkage the native symbol is built from the package, the class and this
     * exact method name. Moving the class, or renaming or recasing SetCsDeviceId or
     * PostTraceRouteTaskRules, breaks that lookup unless the library registers its methods itself.
     */
    public static native void SetCsDeviceId(String csDeviceId);

    public static native void traceRoute(String target);

    public static native void PostTraceRouteTaskRules(String target, String sceneRule, int counter, boolean clean);

    public static native void setLocalStrategy(int type, boolean enable);

    // monitors
    public static native void postFbStatus(int status, String statusName, String className);

    public static native void postNetworkState(int netState, boolean vpn);

    public static native void postBatteryInfo(int tag, int value1, int value2, int value3, int value4, int value5,
                                              int value6, int value7);

    public static native int getNativeBatteryTemp();

    public static native void postLowMemoryStatus(int kind, int level, int pss);

    public static native void readLowMemInfoMmap();

    public static native void postThermalStatus(int status);

    public static native void postDisplayChange(int displayId, int mode);

    public static native void postWifiInfo(String gateIp, int band, int speed, int level, int width, int interference);

    // cloud control and uploads
    public static native void postRemoteValue(String key, int value);

    public static native void setCosFilePath(String path);

    public static native void saveScreenCapturePng(byte[] data);
}
