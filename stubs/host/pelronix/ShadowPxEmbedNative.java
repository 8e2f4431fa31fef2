package pelronix;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelronix.embedded.Native.PxEmbedNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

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
 *
 * Its page views stand in for the engine's views without rendering pages: a view loads its page
 * (asset:// through the Java file loader, file:// and http(s):// itself) and reports the load on
 * the next frame; it keeps the text typed into its focused field (keyboard input and the
 * backspace key) and reports each mouse and touch event as handled; messages sent to a view are
 * answered with the same text, and posted ones reach CallJavaViewOnMessage on the next frame. What
 * the engine would render is given to it as a frame of draw records (paint, see PxFrame), which it
 * hands to CallJavaMgrViewPaintData on the next frame, packed in the engine's view blocks. An
 * image a page names (loadImage) is fetched the same way as a page, decoded to RGBA and handed to
 * the view's image resources. Fonts added to it as a buffer, or by the path of an asset or a file
 * (not a remote one), are taken when they can be read.
 */
@Implements(PxEmbedNative.class)
public class ShadowPxEmbedNative {
    public static final int KEY_NOT_VERIFIED = -7;

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public static volatile int frameTicks;

    private static volatile boolean started;
    private static volatile boolean logToJava = true;
    private static volatile int logGroups = ~0;
    private static volatile int logTypes = ~0;
    private static final Map<Integer, Vm> vms = new ConcurrentHashMap<>();
    private static final Map<Integer, Vm> loads = new ConcurrentHashMap<>();
    private static final AtomicInteger lastId = new AtomicInteger();
    private static final Map<Integer, View> views = new ConcurrentHashMap<>();
    private static final Map<Integer, byte[]> fetched = new ConcurrentHashMap<>();
    private static final Queue<Runnable> nextFrame = new ConcurrentLinkedQueue<>();
    private static final Queue<Object[]> frames = new ConcurrentLinkedQueue<>();
    private static volatile String innerDefaultFont;
    private static volatile int innerDefaultFontSize = 16;

    /** One page view: whether it is paused, the page it holds and the text of its focused field. */
    private static class View {
        boolean paused;
        byte[] page;
        final StringBuilder input = new StringBuilder();
    }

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
        views.clear();
        nextFrame.clear();
        frames.clear();
        started = false;
        return 0;
    }

    @Implementation
    protected static void nativeMainFrameTick() {
        frameTicks++;
        for (Vm vm : vms.values()) {
            deliver(vm);
        }
        Runnable event;
        while ((event = nextFrame.poll()) != null) {
            event.run();
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Object[] frame;
        while ((frame = frames.poll()) != null) {
            byte[] records = (byte[]) frame[1];
            buffer.write(new byte[] {0x56, 0x34, 0x12, (byte) 0xFE}, 0, 4);
            buffer.write(PxFrame.le((Integer) frame[0]), 0, 4);
            buffer.write(PxFrame.le(records.length), 0, 4);
            buffer.write(records, 0, records.length);
        }
        if (buffer.size() > 0) {
            call(() -> PxEmbedNative.CallJavaMgrViewPaintData(buffer.toByteArray(), buffer.size()));
        }
    }

    private interface Callback {
        void run() throws Exception;
    }

    private static void call(Callback callback) {
        try {
            callback.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** What the engine renders for a view: its frame of draw records, painted on the next frame. */
    public static void paint(int viewId, byte[] records) {
        frames.add(new Object[] {viewId, records});
    }

    /** The text the view's focused field holds, or null for an unknown view. */
    public static String input(int viewId) {
        View view = views.get(viewId);
        return view == null ? null : view.input.toString();
    }

    /**
     * Fetches a file as the engine does: asset:// through the Java file loader, file:// and
     * http(s):// itself. Null when it cannot be read.
     */
    private static byte[] fetch(String url, int pxId) {
        try {
            if (url.startsWith("asset://")) {
                int loadIndex = lastId.incrementAndGet();
                PxEmbedNative.CallJavaMgrStartLoadFile(loadIndex, url, pxId);
                return fetched.remove(loadIndex);
            }
            if (url.startsWith("file://")) {
                return Files.readAllBytes(Paths.get(url.substring("file://".length())));
            }
            try (InputStream in = new URL(url).openStream()) {
                return in.readAllBytes();
            }
        } catch (Exception e) {
            log(0, 2, "cannot load " + url + ": " + e);
            return null;
        }
    }

    /**
     * What the engine does for an image its page names: creates the view's image resource,
     * fetches and decodes the image and hands its RGBA pixels over. Returns the image id, 0 when
     * the view refused it; an image that cannot be read keeps no pixels.
     */
    public static int loadImage(int viewId, String url) throws Exception {
        int imageId = PxEmbedNative.CallJavaViewResCreateImage(viewId, url);
        byte[] data = imageId > 0 ? fetch(url, viewId) : null;
        BufferedImage image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        if (image != null) {
            int w = image.getWidth();
            int h = image.getHeight();
            byte[] rgba = new byte[w * h * 4];
            for (int i = 0; i < w * h; i++) {
                int argb = image.getRGB(i % w, i / w);
                rgba[i * 4] = (byte) (argb >> 16);
                rgba[i * 4 + 1] = (byte) (argb >> 8);
                rgba[i * 4 + 2] = (byte) argb;
                rgba[i * 4 + 3] = (byte) (argb >>> 24);
            }
            PxEmbedNative.CallJavaViewResUpdateImageByRawData(viewId, imageId, w, h, 0, 0, rgba);
        }
        return imageId;
    }

    @Implementation
    protected static int nativeViewCreate(Object surface, int nWidth, int nHeight, float scale, boolean bAsync) {
        record("nativeViewCreate", surface, nWidth, nHeight, scale, bAsync);
        if (!started) {
            return 0;
        }
        int id = lastId.incrementAndGet();
        views.put(id, new View());
        return id;
    }

    private static int load(int viewId, String url, byte[] data) {
        View view = views.get(viewId);
        if (view == null) {
            return -1;
        }
        nextFrame.add(() -> {
            view.page = data != null ? data : fetch(url, viewId);
            call(() -> PxEmbedNative.CallJavaViewOnLoadComplete(viewId, url, view.page != null ? 0 : -1));
        });
        return 0;
    }

    @Implementation
    protected static int nativeViewLoadUrl(int nViewId, String url) {
        record("nativeViewLoadUrl", nViewId, url);
        return load(nViewId, url, null);
    }

    @Implementation
    protected static int nativeViewLoadData(int nViewId, byte[] data, String baseUrl) {
        record("nativeViewLoadData", nViewId, data.length + " bytes", baseUrl);
        return load(nViewId, baseUrl, data);
    }

    @Implementation
    protected static boolean nativeViewMouseEvent(int nViewId, int nXpos, int nYpos, int nZpos, int nWpos, int nBtnType, boolean bDown) {
        record("nativeViewMouseEvent", nViewId, nXpos, nYpos, nZpos, nWpos, nBtnType, bDown);
        return views.containsKey(nViewId);
    }

    @Implementation
    protected static boolean nativeViewTouchEvent(int nViewId, int nXpos, int nYpos, int nTouchPoint, int nTouchPhase) {
        record("nativeViewTouchEvent", nViewId, nXpos, nYpos, nTouchPoint, nTouchPhase);
        return views.containsKey(nViewId);
    }

    @Implementation
    protected static int nativeViewKeyBoardInput(int nViewId, String strInput, boolean bEndInput, boolean bLostFocus, boolean bReplace) {
        record("nativeViewKeyBoardInput", nViewId, strInput, bEndInput, bLostFocus, bReplace);
        View view = views.get(nViewId);
        if (view == null) {
            return -1;
        }
        if (bReplace) {
            view.input.setLength(0);
        }
        view.input.append(strInput);
        return 0;
    }

    @Implementation
    protected static boolean nativeViewKeyEvent(int nViewId, int keyCode) {
        record("nativeViewKeyEvent", nViewId, keyCode);
        View view = views.get(nViewId);
        if (view != null && keyCode == '\b' && view.input.length() > 0) {
            view.input.setLength(view.input.length() - 1);
        }
        return view != null;
    }

    @Implementation
    protected static int nativeViewUpdateSize(int nViewId, int nWidth, int nHeight) {
        record("nativeViewUpdateSize", nViewId, nWidth, nHeight);
        return views.containsKey(nViewId) ? 0 : -1;
    }

    @Implementation
    protected static void nativeViewUpdateScreenSize(int nViewId, int nScreenWidth, int nScreenHeight) {
        record("nativeViewUpdateScreenSize", nViewId, nScreenWidth, nScreenHeight);
    }

    @Implementation
    protected static void nativeViewResume(int nViewId) {
        View view = views.get(nViewId);
        if (view != null && view.paused) {
            record("nativeViewResume", nViewId);
            view.paused = false;
        }
    }

    @Implementation
    protected static void nativeViewPause(int nViewId) {
        View view = views.get(nViewId);
        if (view != null && !view.paused) {
            record("nativeViewPause", nViewId);
            view.paused = true;
        }
    }

    @Implementation
    protected static String nativeViewSendMessage(int nViewId, String strMsg, int nToViewId) {
        record("nativeViewSendMessage", nViewId, strMsg, nToViewId);
        View to = views.get(nToViewId);
        return to == null || to.page == null ? "" : strMsg;
    }

    @Implementation
    protected static int nativeViewPostMessage(int nViewId, String strMsg, int nToViewId) {
        record("nativeViewPostMessage", nViewId, strMsg, nToViewId);
        if (!views.containsKey(nToViewId)) {
            return -1;
        }
        nextFrame.add(() -> call(() -> PxEmbedNative.CallJavaViewOnMessage(nToViewId, strMsg)));
        return 0;
    }

    @Implementation
    protected static int nativeViewClose(int nViewId) {
        record("nativeViewClose", nViewId);
        View view = views.get(nViewId);
        if (view == null) {
            return -1;
        }
        view.page = null;
        return 0;
    }

    @Implementation
    protected static int nativeViewDestroy(int nViewId) {
        record("nativeViewDestroy", nViewId);
        return views.remove(nViewId) == null ? -1 : 0;
    }

    @Implementation
    protected static void nativeViewExternOpened(int nOpenIndex, int nPxId, int nNewId) {
        record("nativeViewExternOpened", nOpenIndex, nPxId, nNewId);
    }

    @Implementation
    protected static void nativeFontRegister(int nRegFontIndex, int nViewId, boolean beSuccess) {
        record("nativeFontRegister", nRegFontIndex, nViewId, beSuccess);
    }

    @Implementation
    protected static int nativeSetInnerDefaultFont(String fontName) {
        record("nativeSetInnerDefaultFont", fontName);
        innerDefaultFont = fontName;
        return 0;
    }

    @Implementation
    protected static String nativeInnerGetDefaultFont() {
        return innerDefaultFont;
    }

    @Implementation
    protected static int nativeSetInnerDefaultFontSize(int nNewSize) {
        record("nativeSetInnerDefaultFontSize", nNewSize);
        innerDefaultFontSize = nNewSize;
        return 0;
    }

    @Implementation
    protected static int nativeInnerGetDefaultFontSize() {
        return innerDefaultFontSize;
    }

    private static int addFont(byte[] data) {
        return data == null || data.length == 0 ? -1 : 0;
    }

    @Implementation
    protected static int nativeAddInnerFontByBuffer(String fontName, byte[] fontBuffer) {
        record("nativeAddInnerFontByBuffer", fontName, fontBuffer == null ? null : fontBuffer.length + " bytes");
        return addFont(fontBuffer);
    }

    @Implementation
    protected static int nativeAddInnerFontByPath(String fontName, String fontPath, boolean beAssets) {
        record("nativeAddInnerFontByPath", fontName, fontPath, beAssets);
        if (fontPath.startsWith("http")) {
            return -1;
        }
        boolean plain = !fontPath.contains("://");
        return addFont(fetch(plain ? (beAssets ? "asset://" : "file://") + fontPath : fontPath, 0));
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
        fetched.put(nLoadIndex, data);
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
        logToJava = true;
        logGroups = ~0;
        logTypes = ~0;
    }
}
