/*
 * Each native entry point here only appends its name and arguments to calls through record, so a
 * test reads back what the Java side sent with callsOf, or with await while another thread is
 * still working. reset empties calls, cc and screenCapture between tests. Besides recording, the
 * three device queries give fixed values and initNativeCCStrategy writes switches into the
 * strategy it is handed.
 */
package gpm;

import com.tencent.gcloud.gpm.apm.EngineMetaInfoHandler;
import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for libGPM, the native side of the performance monitor. It records each call it
 * receives as "name(arg, ...)", fills the APM cloud-control switches the way its cloud control
 * would (all features on, unless a test or the example sets a field in {@link #cc}), and answers the
 * device queries with a plain Vulkan GPU, no SoC platform and no native battery reading.
 */
@Implements(GPMNativeHelper.class)
public class ShadowGPMNativeHelper {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** APMCCStrategy field name to value, applied by initNativeCCStrategy on top of all switches on. */
    public static final Map<String, Object> cc = new ConcurrentHashMap<>();
    public static volatile byte[] screenCapture;

    static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            // Arguments are joined by commas with no space, so record("setQuality", 3, 5) stores
            // "setQuality(3,5)"; callsOf matches the name plus "(", so one name never picks up a
            // longer name that starts the same way.
            sb.append(i == 0 ? "" : ",").append(args[i]);
        }
        calls.add(sb.append(')').toString());
    }

    /** The recorded calls of one native method. */
    public static List<String> callsOf(String name) {
        List<String> found = new ArrayList<>();
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(name + "(")) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    /** Waits until a call starting with prefix has been recorded, and returns it (null on timeout). */
    public static String await(String prefix, long timeoutMs) throws InterruptedException {
        // The list is checked at least once even with a zero timeout, then every 20 ms; a timeout
        // of 100 gives about five checks before null.
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            synchronized (calls) {
                for (String call : calls) {
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Resetter
    public static void reset() {
        calls.clear();
        cc.clear();
        screenCapture = null;
    }

    @Implementation
    protected static void initNativeCCStrategy(APMCCStrategy strategy) {
        record("initNativeCCStrategy");
        try {
            for (Field field : APMCCStrategy.class.getDeclaredFields()) {
                // Every boolean switch is turned on except those whose names end in ByApi, which
                // keep the value the strategy had; cc is applied after this, so its entries win,
                // and a key naming no field ends in IllegalStateException.
                if (field.getType() == boolean.class && !field.getName().endsWith("ByApi")) {
                    field.setAccessible(true);
                    field.setBoolean(strategy, true);
                }
            }
            for (Map.Entry<String, Object> entry : cc.entrySet()) {
                Field field = APMCCStrategy.class.getDeclaredField(entry.getKey());
                field.setAccessible(true);
                field.set(strategy, entry.getValue());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static EngineMetaInfoHandler.GpuInfo getGpuInfoByVulkan() {
        return new EngineMetaInfoHandler.GpuInfo("ARM", "Mali-G76 MC10", "Vulkan 1.1");
    }

    @Implementation
    protected static String getPlatformInfo() {
        return "";
    }

    @Implementation
    protected static int getNativeBatteryTemp() {
        return 0;
    }

    @Implementation
    protected static void saveScreenCapturePng(byte[] data) {
        screenCapture = data;
        record("saveScreenCapturePng", data.length + " bytes");
    }

    @Implementation
    protected static void initNativeSession(String appId, int sdkVersion, String sdkVersionName, String appDistVersion, int appBuildVersion, int engineType, int bootTimeSec, int randSeed, String bundleId, String sessionId, String universalSessionId, long uuidHigh, long uuidLow, int subVersion, boolean debug) {
        record("initNativeSession", appId, sdkVersion, sdkVersionName, appDistVersion, appBuildVersion, engineType, bootTimeSec, randSeed, bundleId, sessionId, universalSessionId, uuidHigh, uuidLow, subVersion, debug);
    }

    @Implementation
    protected static void initNativeDeviceInfo(String mac, String deviceId, String brand, String model, String abi, String gfxVendor, String gfxRenderer, String gfxVersion, int cpuCores, int memMB, int maxCpuMHz, int minCpuMHz, int sdkLevel, String osVersion, String deviceId2, String soc, int innerFlashMB, int innerFlashFreeMB, int extFlashMB, int extFlashFreeMB, String country, String timeZone, String tgpaXid, String qimei, String engineVersion, String extDir, int screenWidth, int screenHeight, int rooted, float xdpi, float ydpi, boolean wifi5G, int timeZoneOffsetSec, String timeZoneShort, String language, long vmFileMask, long vmKeywordMask) {
        record("initNativeDeviceInfo", mac, deviceId, brand, model, abi, gfxVendor, gfxRenderer, gfxVersion, cpuCores, memMB, maxCpuMHz, minCpuMHz, sdkLevel, osVersion, deviceId2, soc, innerFlashMB, innerFlashFreeMB, extFlashMB, extFlashFreeMB, country, timeZone, tgpaXid, qimei, engineVersion, extDir, screenWidth, screenHeight, rooted, xdpi, ydpi, wifi5G, timeZoneOffsetSec, timeZoneShort, language, vmFileMask, vmKeywordMask);
    }

    @Implementation
    protected static void nativeSetEngineInfo(String gfxVendor, String gfxRenderer, String gfxVersion, String engineVersion, int graphicsApi, int graphicsMemSize, int graphicsMT, int renderTargetCount, int openGLES, int buildType) {
        record("nativeSetEngineInfo", gfxVendor, gfxRenderer, gfxVersion, engineVersion, graphicsApi, graphicsMemSize, graphicsMT, renderTargetCount, openGLES, buildType);
    }

    @Implementation
    protected static void nativeSetGfxInfo(String vendor, String renderer, String version) {
        record("nativeSetGfxInfo", vendor, renderer, version);
    }

    @Implementation
    protected static void nativeLogger(int level, String message) {
        record("nativeLogger", level, message);
    }

    @Implementation
    protected static void enableDebugMode() {
        record("enableDebugMode");
    }

    @Implementation
    protected static void enableVerboseMode() {
        record("enableVerboseMode");
    }

    @Implementation
    protected static void enableStandaloneReport() {
        record("enableStandaloneReport");
    }

    @Implementation
    protected static void startNativeMonitoring() {
        record("startNativeMonitoring");
    }

    @Implementation
    protected static void levelControl(int sceneIndex, int operation, int quality, String name, String uuid) {
        record("levelControl", sceneIndex, operation, quality, name, uuid);
    }

    @Implementation
    protected static void postPause(int state) {
        record("postPause", state);
    }

    @Implementation
    protected static void setGameActivity(String activityName) {
        record("setGameActivity", activityName);
    }

    @Implementation
    protected static void postEvent(int key, String value) {
        record("postEvent", key, value);
    }

    @Implementation
    protected static void setOpenId(String openId) {
        record("setOpenId", openId);
    }

    @Implementation
    protected static void setQuality(int quality, int stars) {
        record("setQuality", quality, stars);
    }

    @Implementation
    protected static void setRevisedVersion(String version) {
        record("setRevisedVersion", version);
    }

    @Implementation
    protected static void setTargetFramerate(int framerate) {
        record("setTargetFramerate", framerate);
    }

    @Implementation
    protected static void setDeviceClass(int deviceClass) {
        record("setDeviceClass", deviceClass);
    }

    @Implementation
    protected static void postCoordinates(float x, float y, float z, float pitch, float yaw, float roll) {
        record("postCoordinates", x, y, z, pitch, yaw, roll);
    }

    @Implementation
    protected static void postStartUpTime(long startUpMs, long processStartMs, boolean firstLaunch) {
        record("postStartUpTime", startUpMs, processStartMs, firstLaunch);
    }

    @Implementation
    protected static void syncServerTime(long serverTime, long localTime, int source) {
        record("syncServerTime", serverTime, localTime, source);
    }

    @Implementation
    protected static void packetAndSendByTDM(String eventName, int value1, int value2, int value3, String text, int netState, long timeMs, int value4, int rand, String sessionId, String csDeviceId, String universalSessionId, String extra) {
        record("packetAndSendByTDM", eventName, value1, value2, value3, text, netState, timeMs, value4, rand, sessionId, csDeviceId, universalSessionId, extra);
    }

    @Implementation
    protected static void SetCsDeviceId(String csDeviceId) {
        record("SetCsDeviceId", csDeviceId);
    }

    @Implementation
    protected static void traceRoute(String target) {
        record("traceRoute", target);
    }

    @Implementation
    protected static void PostTraceRouteTaskRules(String target, String sceneRule, int counter, boolean clean) {
        record("PostTraceRouteTaskRules", target, sceneRule, counter, clean);
    }

    @Implementation
    protected static void setLocalStrategy(int type, boolean enable) {
        record("setLocalStrategy", type, enable);
    }

    @Implementation
    protected static void postFbStatus(int status, String statusName, String className) {
        record("postFbStatus", status, statusName, className);
    }

    @Implementation
    protected static void postNetworkState(int netState, boolean vpn) {
        record("postNetworkState", netState, vpn);
    }

    @Implementation
    protected static void postBatteryInfo(int tag, int value1, int value2, int value3, int value4, int value5, int value6, int value7) {
        record("postBatteryInfo", tag, value1, value2, value3, value4, value5, value6, value7);
    }

    @Implementation
    protected static void postLowMemoryStatus(int kind, int level, int pss) {
        record("postLowMemoryStatus", kind, level, pss);
    }

    @Implementation
    protected static void readLowMemInfoMmap() {
        record("readLowMemInfoMmap");
    }

    @Implementation
    protected static void postThermalStatus(int status) {
        record("postThermalStatus", status);
    }

    @Implementation
    protected static void postDisplayChange(int displayId, int mode) {
        record("postDisplayChange", displayId, mode);
    }

    @Implementation
    protected static void postWifiInfo(String gateIp, int band, int speed, int level, int width, int interference) {
        record("postWifiInfo", gateIp, band, speed, level, width, interference);
    }

    @Implementation
    protected static void postRemoteValue(String key, int value) {
        record("postRemoteValue", key, value);
    }

    @Implementation
    protected static void setCosFilePath(String path) {
        record("setCosFilePath", path);
    }
}
