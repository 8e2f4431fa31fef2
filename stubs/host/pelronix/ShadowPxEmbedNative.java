package pelronix;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelronix.embedded.Native.PxEmbedNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the script UI engine's native library PxEmbedded, behind the native methods of
 * PxEmbedNative. It holds no secret key, so it verifies none: a start that brings a key is refused
 * with KEY_NOT_VERIFIED, and only the keyless start that the Java side itself offers runs. Once
 * started it counts frame ticks and runs plain script VMs: a VM loads its files through the Java
 * file loader (CallJavaMgrStartLoadFile, which answers with nativeFileLoaded) and reports each load
 * through CallJavaVmOnLoadComplete; once it holds a script it answers "ready" with "ok" and any
 * other message sent to it with the same text, and hands each message posted to it back to its
 * listener (CallJavaVmOnMessage) on the next frame. Its own logs reach Java through CallJavaMgrLog
 * while its log switches let them. Every call (but the frame ticks, which are counted) is recorded
 * in calls.
 */
@Implements(PxEmbedNative.class)
public class ShadowPxEmbedNative {
    public static final int KEY_NOT_VERIFIED = -7;

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public static volatile int frameTicks;
    public static volatile int uiFrameTicks;

    private static volatile boolean started;
    private static volatile boolean logToJava = true;
    private static volatile int logGroups = ~0;
    private static volatile int logTypes = ~0;
    private static final Map<Integer, Vm> vms = new ConcurrentHashMap<>();
    private static final Map<Integer, Vm> loads = new ConcurrentHashMap<>();
    private static final AtomicInteger lastId = new AtomicInteger();

    /** One script VM: the files and buffers it has run, and the messages posted to it. */
    private static class Vm {
        final int id;
        final List<String> scripts = new CopyOnWriteArrayList<>();
        final Queue<String> posted = new ConcurrentLinkedQueue<>();

        Vm(int id) {
            this.id = id;
        }
    }

    private static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? "" : ",").append(args[i]);
        }
        calls.add(sb.append(')').toString());
    }

    private static void log(int group, int level, String text) {
        if (logToJava && (logGroups & (1 << group)) != 0 && (logTypes & (1 << level)) != 0) {
            try {
                PxEmbedNative.CallJavaMgrLog(group, level, text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void deliver(Vm vm) {
        String message;
        while ((message = vm.posted.poll()) != null) {
            try {
                PxEmbedNative.CallJavaVmOnMessage(vm.id, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Implementation
    protected static int nativeStartup(Context context, AssetManager assetManager, String pszCachePath,
            int nCoreLibVersionTag, int nScreenW, int nScreenH, boolean bInMainThread,
            boolean bSupportNativeFont, String strNativeFontDefaultFamily, int nNativeFontDefaultSize,
            boolean bSupportSystemFont, int nSystemFontLoadType, boolean bAsyncLoadSystemFont,
            String strSystemFontDefaultFamily, int nSystemFontDefaultSize, boolean bSystemFontSupportFallBackFont,
            String strLibName, String strSecretKey) {
        record("nativeStartup", pszCachePath, nCoreLibVersionTag, nScreenW, nScreenH, bInMainThread,
                bSupportNativeFont, strNativeFontDefaultFamily, nNativeFontDefaultSize, bSupportSystemFont,
                nSystemFontLoadType, bAsyncLoadSystemFont, strSystemFontDefaultFamily, nSystemFontDefaultSize,
                bSystemFontSupportFallBackFont, strLibName);
        if (strSecretKey != null && !strSecretKey.isEmpty()) {
            return KEY_NOT_VERIFIED;
        }
        started = true;
        log(0, 0, "PxEmbedded started, cache " + pszCachePath);
        return 0;
    }

    @Implementation
    protected static boolean nativeIsStartUp() {
        return started;
    }

    @Implementation
    protected static String nativeVersion() {
        return "PxEmbedded stand-in 1.0";
    }

    @Implementation
    protected static int nativeShutdown() {
        record("nativeShutdown");
        if (!started) {
            return -1;
        }
        vms.clear();
        started = false;
        return 0;
    }

    @Implementation
    protected static void nativeMainFrameTick() {
        frameTicks++;
        for (Vm vm : vms.values()) {
            deliver(vm);
        }
    }

    @Implementation
    protected static void nativeMainUIFrameTick() {
        uiFrameTicks++;
    }

    @Implementation
    protected static void nativeThreadInit() {
        record("nativeThreadInit");
    }

    @Implementation
    protected static void nativeThreadUnInit() {
        record("nativeThreadUnInit");
    }

    @Implementation
    protected static void nativeForeGround() {
        record("nativeForeGround");
    }

    @Implementation
    protected static void nativeBackGround() {
        record("nativeBackGround");
    }

    @Implementation
    protected static void nativeEnableJniLog(boolean bOpenJniLog) {
        record("nativeEnableJniLog", bOpenJniLog);
    }

    @Implementation
    protected static void nativeEnableJniLogToJava(boolean bOpenJniLogToJava) {
        record("nativeEnableJniLogToJava", bOpenJniLogToJava);
        logToJava = bOpenJniLogToJava;
    }

    @Implementation
    protected static void nativeSwitchJniLogGroup(int nLogGroup, boolean beOpen) {
        record("nativeSwitchJniLogGroup", nLogGroup, beOpen);
        logGroups = beOpen ? logGroups | (1 << nLogGroup) : logGroups & ~(1 << nLogGroup);
    }

    @Implementation
    protected static void nativeSwitchJniLogType(int nLogLevel, boolean beOpen) {
        record("nativeSwitchJniLogType", nLogLevel, beOpen);
        logTypes = beOpen ? logTypes | (1 << nLogLevel) : logTypes & ~(1 << nLogLevel);
    }

    @Implementation
    protected static void nativeFileLoaded(int nLoadIndex, String pszUrl, int nPxId, byte[] data) {
        record("nativeFileLoaded", nLoadIndex, pszUrl, nPxId, data.length + " bytes");
        Vm vm = loads.get(nLoadIndex);
        if (vm != null) {
            vm.scripts.add(pszUrl);
        }
    }

    @Implementation
    protected static void nativeVmExternOpened(int nOpenIndex, int nPxId, int nNewId) {
        record("nativeVmExternOpened", nOpenIndex, nPxId, nNewId);
    }

    @Implementation
    protected static int nativeVMCreate(boolean bAsync, boolean bSupportAttachMode, int nWaitTime) {
        record("nativeVMCreate", bAsync, bSupportAttachMode, nWaitTime);
        if (!started) {
            return 0;
        }
        int id = lastId.incrementAndGet();
        vms.put(id, new Vm(id));
        return id;
    }

    @Implementation
    protected static int nativeVMDoFile(int vmId, String strUrl, int nWaitTime) {
        record("nativeVMDoFile", vmId, strUrl, nWaitTime);
        Vm vm = vms.get(vmId);
        if (vm == null) {
            return -1;
        }
        int loadIndex = lastId.incrementAndGet();
        loads.put(loadIndex, vm);
        boolean loaded = false;
        try {
            loaded = PxEmbedNative.CallJavaMgrStartLoadFile(loadIndex, strUrl, vmId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loads.remove(loadIndex);
        if (!loaded) {
            log(1, 2, "cannot load " + strUrl);
        }
        try {
            PxEmbedNative.CallJavaVmOnLoadComplete(vmId, strUrl, loaded ? 0 : -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loaded ? 0 : -1;
    }

    @Implementation
    protected static int nativeVMDoBuffer(int vmId, byte[] buffer, String strModuleName, boolean bModule, int nWaitTime) {
        record("nativeVMDoBuffer", vmId, buffer.length + " bytes", strModuleName, bModule, nWaitTime);
        Vm vm = vms.get(vmId);
        if (vm == null) {
            return -1;
        }
        vm.scripts.add(strModuleName);
        try {
            PxEmbedNative.CallJavaVmOnLoadComplete(vmId, strModuleName, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Implementation
    protected static int nativeVMFrameTick(int vmId) {
        Vm vm = vms.get(vmId);
        if (vm == null) {
            return -1;
        }
        deliver(vm);
        return 0;
    }

    @Implementation
    protected static int nativeVMPostMessage(int vmId, String pszMessage, int nToVmID) {
        record("nativeVMPostMessage", vmId, pszMessage, nToVmID);
        Vm to = vms.get(nToVmID);
        if (to == null) {
            return -1;
        }
        to.posted.add(pszMessage);
        return 0;
    }

    @Implementation
    protected static int nativeVMPostMessageSafeThread(int vmId, String pszMessage, int nToVmID, boolean inMainThread) {
        return nativeVMPostMessage(vmId, pszMessage, nToVmID);
    }

    @Implementation
    protected static String nativeVMSendMessage(int vmId, String pszMessage, int nToVmID, int nWaitTime) {
        record("nativeVMSendMessage", vmId, pszMessage, nToVmID, nWaitTime);
        Vm to = vms.get(nToVmID);
        if (to == null || to.scripts.isEmpty()) {
            return "";
        }
        return "ready".equals(pszMessage) ? "ok" : pszMessage;
    }

    @Implementation
    protected static String nativeVMSendMessageSafeThread(int vmId, String pszMessage, int nToVmID, int nWaitTime, boolean inMainThread) {
        return nativeVMSendMessage(vmId, pszMessage, nToVmID, nWaitTime);
    }

    @Implementation
    protected static boolean nativeVMAttachCurrentThread(int vmId) {
        record("nativeVMAttachCurrentThread", vmId);
        return vms.containsKey(vmId);
    }

    @Implementation
    protected static boolean nativeVMDetachCurrentThread(int vmId) {
        record("nativeVMDetachCurrentThread", vmId);
        return vms.containsKey(vmId);
    }

    @Implementation
    protected static int nativeVMClose(int vmId, int nWaitTime) {
        record("nativeVMClose", vmId, nWaitTime);
        return vms.containsKey(vmId) ? 0 : -1;
    }

    @Implementation
    protected static int nativeVMDestroy(int vmId, int nWaitTime) {
        record("nativeVMDestroy", vmId, nWaitTime);
        if (vms.remove(vmId) == null) {
            return -1;
        }
        try {
            PxEmbedNative.CallJavaVmOnDestroy(vmId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Resetter
    public static void reset() {
        calls.clear();
        frameTicks = 0;
        uiFrameTicks = 0;
        logToJava = true;
        logGroups = ~0;
        logTypes = ~0;
    }
}
