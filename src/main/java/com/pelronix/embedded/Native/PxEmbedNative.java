/*
 * Bridges Android code and a native engine loaded from a shared library. Static wrappers start and
 * stop the engine, create and drive views and script VMs, and set font and log options. Static
 * CallJava* entry points carry engine events back to listeners stored in two id-keyed maps:
 * ViewCreate and ScriptVMCreate fill them, and ViewDestroy, ScriptVMDestroy and Shutdown empty
 * them only when the native call returns 0. Most view events raised off the main thread are
 * reposted to the main Looper, and resource, glyph and clipboard calls act only on the main
 * thread. VM events run on the calling thread, and log and file-load requests reach the listener
 * that Startup stores.
 */
package com.pelronix.embedded.Native;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.pelronix.embedded.EPxKeyBoardType;
import com.pelronix.embedded.EPxLogGroupType;
import com.pelronix.embedded.EPxLogLevelType;
import com.pelronix.embedded.EPxTransformType;
import com.pelronix.embedded.IPxExternOpenListener;
import com.pelronix.embedded.IPxViewListener;
import com.pelronix.embedded.IPxVmListener;
import com.pelronix.embedded.PxEmbedMgr;
import com.pelronix.embedded.PxInputSystem;
import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.SubView.Canvas.PxCanvasFont.PxBitmapGlyphInfo;
import com.pelronix.embedded.SubView.Canvas.PxCanvasFont.PxFontBitmapMgr;
import com.pelronix.embedded.SubView.Canvas.PxCanvasMgr;
import com.pelronix.embedded.SubView.EPxDrawCapabilitySupportType;
import com.pelronix.embedded.SubView.EPxFontInfo;
import com.pelronix.embedded.SubView.EPxFontStyle;
import com.pelronix.embedded.SubView.EPxPixelFormat;
import com.pelronix.embedded.SubView.IPxRegisterFontListener;
import com.pelronix.embedded.SubView.IPxViewDrawListener;

import static com.pelronix.embedded.EPxLogGroupType.EPxLogGroupCore;
import static com.pelronix.embedded.EPxLogGroupType.EPxLogGroupJni;
import static com.pelronix.embedded.EPxLogGroupType.EPxLogGroupScript;
import static com.pelronix.embedded.EPxLogLevelType.EPxLogLevelDebug;
import static com.pelronix.embedded.EPxLogLevelType.EPxLogLevelError;
import static com.pelronix.embedded.EPxLogLevelType.EPxLogLevelLog;
import static com.pelronix.embedded.EPxLogLevelType.EPxLogLevelWarn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PxEmbedNative {

    /**
     * Passed to System.loadLibrary, which Android maps to the platform file name for this library
     * and loads once per class loader.
     */
    static String libName = "PxEmbedded";
    static {
        // Runs once, when the class is first initialised, so the library is in place before any
        // native method below can be bound.
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            PxLog.Error(e.toString());
            PxLog.Error(libName+"PxEmbedNative library not loaded and required!  ");
        }
    }

    /**
     * Host listener shared by the whole process, set in Startup and reset in ClearAll. It is read
     * without a lock, from the main thread and from whatever thread the engine calls in on.
     */
    static private IPxNativeEmbedListener            gINativeEmbedListener = null;
    /**
     * Maps each native view id to the listener proxy bound in ViewCreate. The synchronized wrapper
     * makes each single call atomic, so native callbacks on other threads can look up views while
     * the main thread binds or removes them.
     */
    static private Map<Integer, PxNativeViewProxy>   gMapViewBind = Collections.synchronizedMap(new HashMap<Integer, PxNativeViewProxy>());
    /**
     * Maps each native VM id to its listener; it is a plain HashMap, so every access in this class
     * is wrapped in gLockForVm.
     */
    static private Map<Integer, IPxVmListener>       gMapVmBind = new HashMap<Integer, IPxVmListener>();
    /**
     * Reentrant lock that guards every read and write of gMapVmBind, including the clear in
     * ClearAll.
     */
    static private Lock                              gLockForVm = new ReentrantLock();

    /**
     * Highest id handed out so far by GetFreeId; ClearAll resets it to 0, so the next fresh id is
     * 1 again.
     */
    static private int                               gIntBaseId = 0;
    /**
     * Ids returned through FreeId, waiting to be handed out again before the counter grows.
     */
    static private List<Integer>                     gListCacheId = new ArrayList<Integer>();

    /**
     * Binds a proxy under a native view id and returns the map size afterwards. A duplicate id is
     * logged and the existing binding is kept, so the new proxy is dropped and the returned size
     * does not grow.
     */
    private static int BindViewListener(int nViewId, PxNativeViewProxy pxNativeView) {
        if(gMapViewBind.containsKey(nViewId)) {
            PxLog.Error("BindViewListener error gMapViewBind.containsKey nViewId:"+nViewId);
        }
        else {
            gMapViewBind.put(nViewId,pxNativeView);
        }
        // Size is read after the put or the refusal, so a caller sees the count including this
        // view only when the bind succeeded.
        return gMapViewBind.size();
    }

    /**
     * Same rule as BindViewListener for VM listeners. The lock spans both the containsKey check
     * and the put, so two threads cannot both bind the same id.
     */
    private static int BindVmListener(int nVmId, IPxVmListener pxVmListener) {
        gLockForVm.lock();
        try{
            if (gMapVmBind.containsKey(nVmId)) {
                PxLog.Error("BindVmListener error gMapVmBind.containsKey nVmId:" + nVmId);
            } else {
                gMapVmBind.put(nVmId, pxVmListener);
            }
            // Returning inside try still runs the finally block, so the lock is released on every
            // path.
            return gMapVmBind.size();
        }finally{
            gLockForVm.unlock();
        }
    }

    /**
     * Returns null when the id was never bound or has already been removed by ViewDestroy or
     * ClearAll; every view callback below checks for that.
     */
    public static PxNativeViewProxy FindViewListenerById(int nViewId) {
        return gMapViewBind.get(nViewId);
    }

    /**
     * Reports true only when a proxy was actually bound under the id, because Map.remove returns
     * null for an absent key.
     */
    private static boolean RemoveViewListenerById(int nViewId)
    {
        PxNativeViewProxy pxNativeView = gMapViewBind.remove(nViewId);
        if(pxNativeView != null)
            return true;
        return false;
    }

    /**
     * Checks presence under the lock; used by CallJavaVmOnDestroy to tell an unknown id apart from
     * a bound one.
     */
    public static boolean ContainsVmListenerById(int nVmId) {
        gLockForVm.lock();
        try {
            return gMapVmBind.containsKey(nVmId);
        }finally{
            gLockForVm.unlock();
        }
    }

    /**
     * The lock covers only the get. The listener is returned and called after release, so a
     * concurrent ScriptVMDestroy can unbind it while a callback is still running.
     */
    public static IPxVmListener FindVmListenerById(int nVmId) {
        gLockForVm.lock();
        try {
            return gMapVmBind.get(nVmId);
        }finally{
            gLockForVm.unlock();
        }
    }

    /**
     * Removes under the lock and reports whether a listener had been bound under the id.
     */
    private static boolean RemoveVmListenerById(int nVmId) {
        gLockForVm.lock();
        try {
            IPxVmListener pxVmListener = gMapVmBind.remove(nVmId);
            if (pxVmListener != null)
                return true;
            return false;
        }finally{
            gLockForVm.unlock();
        }
    }

    /**
     * Reuses returned ids oldest first, otherwise pre-increments the counter. From a fresh state,
     * with no ids returned, calls yield 1, 2, 3; after FreeId(2) the next call yields 2 and the
     * one after yields 4.
     */
    private static int GetFreeId() {
        if(gListCacheId.size() > 0) {
            // remove(0) takes the head of the list, which gives the first-in, first-out reuse
            // order.
            Integer intId = gListCacheId.remove(0);
            return intId;
        }
        ++gIntBaseId;
        return gIntBaseId;
    }

    /**
     * Appends without checking for duplicates, so the same id freed twice is later handed out
     * twice.
     */
    private static void FreeId(int nId) {
        gListCacheId.add(new Integer(nId));
    }

    /**
     * Resets all Java-side state after a successful nativeShutdown: both id maps, the recycled
     * ids, the counter and the host listener.
     */
    private static void ClearAll() {
        gMapViewBind.clear();
        // The VM map is cleared under its lock so no lookup on another thread reads the HashMap
        // mid-clear.
        gLockForVm.lock();
        gMapVmBind.clear();
        gLockForVm.unlock();
        gListCacheId.clear();
        gIntBaseId = 0;
        gINativeEmbedListener = null;
    }

    /**
     * True only when the calling thread is the one that runs the main Looper; every
     * main-thread-only entry point below branches on this.
     */
    public static boolean IsInMainThread()
    {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Unit of work posted to the main thread; it may throw IOException, which the posting helpers
     * catch and print.
     */
    public interface PxMainCall {
        void CallInMainUI() throws IOException;
    }

    /**
     * Always posts, even when already on the main thread, so the work runs on a later turn of the
     * main loop, never inline. It builds a new main-looper Handler on each call and returns true
     * whatever post reports.
     */
    public static boolean CallInMainThread(final PxMainCall pxMainCall) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A null pxMainCall is accepted and the posted runnable then does nothing.
                if(pxMainCall != null)
                {
                    try {
                        pxMainCall.CallInMainUI();
                    } catch (IOException e) {
                        // The IOException is printed and swallowed; the caller already returned
                        // true and never learns of the failure. Other runtime exceptions are not
                        // caught here and propagate on the main thread.
                        e.printStackTrace();
                    }
                }
            }
        };
        mainHandler.post(runnable);
        return true;
    }

    /**
     * Same as CallInMainThread but waits nTimeMS milliseconds first; the view close and destroy
     * callbacks pass 1, so even on the main thread the listener runs only after the current native
     * call returns.
     */
    private static boolean CallInMainThreadDelay(final PxMainCall pxMainCall, int nTimeMS) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(pxMainCall != null)
                {
                    try {
                        pxMainCall.CallInMainUI();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mainHandler.postDelayed(runnable,nTimeMS);
        return true;
    }

    /**
     * Runs PxEmbedMgr's queued UI runnables on whatever thread the engine calls this from; there
     * is no thread check here.
     */
    public static void CallJavaMgrExecuteUiRunnables() throws IOException {
        PxEmbedMgr.executeUiRunnables();
    }

    /**
     * Asks the host listener to start fetching pszUrl and returns its answer; with no listener
     * bound, false. The listener gets a callback that forwards the fetched bytes into the engine.
     */
    public static boolean CallJavaMgrStartLoadFile(final int nLoadIndex, final String pszUrl, final int nPxId) throws IOException {
     // The shared field is read once into a local so a concurrent ClearAll cannot null it between
     // the check and the call.
     IPxNativeEmbedListener listener = gINativeEmbedListener;
     if(listener != null)
     {
         // The load index, url and id the engine passed in here are the keys it uses to match the
         // later nativeFileLoaded call to this request.
         return listener.StartLoadFile(nLoadIndex, pszUrl, nPxId, new IPxNativeFileLoadListener() {
             @Override
             public int OnLoadedCall(int nLoadIndex, String pszUrl, int nPxId, byte[] binData) throws Exception {
                 // Forwards the values the host passes back to the callback, not the ones captured
                 // here, so the host must echo the same index and id for the engine to match the
                 // data.
                 nativeFileLoaded(nLoadIndex, pszUrl, nPxId, binData);
                 return 0;
             }
         });
     }
     return false;
    }

    /**
     * Cancels a load started through CallJavaMgrStartLoadFile, keyed by the same index, url and
     * id, and returns false when no host listener is bound.
     */
    public static boolean CallJavaMgrStopLoadFile(final int nLoadIndex, final String strUlr,  final int nPxId) throws IOException {
        IPxNativeEmbedListener listener = gINativeEmbedListener;
        if(listener != null)
        {
            return listener.StopLoadFile(nLoadIndex, strUlr, nPxId);
        }
        return  false;
    }

    /**
     * Turns the integer group and level codes from the engine into enums and hands the line to the
     * host listener on the main thread. On the main thread it returns the listener's result; in
     * every other case it returns true, including when no listener is set.
     */
    public static boolean CallJavaMgrLog(int nLogGroup, int nLogLevel, String strLog) throws Exception {
        boolean beMain = IsInMainThread();
        if(beMain) {
            if(gINativeEmbedListener != null)
            {
                // The switch below maps 0 to Core, 1 to Script and 2 to Jni. The default label
                // falls into case 0, so any other code, such as 7, also becomes Core.
                EPxLogGroupType ePxLogGroupType = EPxLogGroupCore;
                switch(nLogGroup) {
                    default:
                    case 0:
                        ePxLogGroupType = EPxLogGroupCore;
                        break;
                    case 1:
                        ePxLogGroupType = EPxLogGroupScript;
                        break;
                    case 2:
                        ePxLogGroupType = EPxLogGroupJni;
                        break;
                }

                // Maps 0 to Log, 1 to Warn, 2 to Error and 3 to Debug; default falls into case 0,
                // so -1 or 9 become Log.
                EPxLogLevelType ePxLogLevelType = EPxLogLevelLog;
                switch(nLogLevel) {
                    default:
                    case 0:
                        ePxLogLevelType = EPxLogLevelLog;
                        break;
                    case 1:
                        ePxLogLevelType = EPxLogLevelWarn;
                        break;
                    case 2:
                        ePxLogLevelType = EPxLogLevelError;
                        break;
                    case 3:
                        ePxLogLevelType = EPxLogLevelDebug;
                        break;
                }

                return gINativeEmbedListener.OnJniLog(ePxLogGroupType, ePxLogLevelType, strLog);
            }
        }
        else
        {
            // Off the main thread the mapping is repeated inside the posted call and the
            // listener's return value is discarded. The listener is read again when the post runs,
            // so a listener cleared in the meantime drops the line.
            CallInMainThread(new PxMainCall() {
                @Override
                public void CallInMainUI() throws IOException {
                    if (gINativeEmbedListener != null) {
                        EPxLogGroupType ePxLogGroupType = EPxLogGroupCore;
                        switch ((int) nLogGroup) {
                            default:
                            case 0:
                                ePxLogGroupType = EPxLogGroupCore;
                                break;
                            case 1:
                                ePxLogGroupType = EPxLogGroupScript;
                                break;
                            case 2:
                                ePxLogGroupType = EPxLogGroupJni;
                                break;
                        }

                        EPxLogLevelType ePxLogLevelType = EPxLogLevelLog;
                        switch ((int) nLogLevel) {
                            default:
                            case 0:
                                ePxLogLevelType = EPxLogLevelLog;
                                break;
                            case 1:
                                ePxLogLevelType = EPxLogLevelWarn;
                                break;
                            case 2:
                                ePxLogLevelType = EPxLogLevelError;
                                break;
                            case 3:
                                ePxLogLevelType = EPxLogLevelDebug;
                                break;
                        }

                        gINativeEmbedListener.OnJniLog(ePxLogGroupType, ePxLogLevelType, strLog);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Puts four bytes together as a little-endian int with b0 lowest; masking with 0xff stops sign
     * extension. For example, bytes 0x10, 0x02, 0x00, 0x00 give 0x10 | 0x200 = 528, and 0xFF,
     * 0xFF, 0xFF, 0xFF give -1.
     */
    public static int byte2int(byte b0,byte b1,byte b2,byte b3)
    {
        int u1= b0 & 0xff;
        int u2= (b1& 0xff) << 8;
        int u3=(b2 & 0xff) << 16;
        int u4=(b3& 0xff) << 24;
        return u1|u2|u3|u4;
    }

    /**
     * Reports whether the four bytes at nOffset equal the fixed packet marker. The caller must
     * ensure at least four bytes exist from nOffset, since there is no bounds check here.
     */
    private static boolean CheckViewData(final byte[] drawCmdData, final int nOffset)
    {
        if((drawCmdData[nOffset] == (byte)0x56)&&
                (drawCmdData[nOffset+1] == (byte)0x34)&&
                (drawCmdData[nOffset+2] == (byte)0x12)&&
                (drawCmdData[nOffset+3] == (byte)0xFE))
        {
            return true;
        }
        // On mismatch the four bytes are logged as signed values, so a byte of 0xFE shows as -2.
        PxLog.Debug("CheckViewData data error:"+
                (int)drawCmdData[nOffset]+" "+
                (int)drawCmdData[nOffset+1]+" "+
                (int)drawCmdData[nOffset+2]+" "+
                (int)drawCmdData[nOffset+3]);
        return false;
    }

    /**
     * Walks a buffer of back-to-back packets, each with a 12-byte header (marker, view id, payload
     * length, all little-endian ints) followed by the payload. Each payload goes to that view's
     * draw listener. It stops at the first short tail or bad marker.
     */
    private static void ViewPaintDataInSafe(final byte[] drawCmdData, int nValidDataLen)
    {
        int nCurOffset = 0;
        int nViewId = 0;
        int nViewDataLen = 0;
        while (true) {
            // Fewer than 12 unread bytes cannot hold a header. With nValidDataLen 40 and two
            // packets of 8-byte payloads, offsets go 0, 20, 40, and the loop stops when 0 bytes
            // remain.
            if(nValidDataLen - nCurOffset < 12)
                break;
            // A bad marker ends the whole walk; packets after it are not delivered.
            if(CheckViewData(drawCmdData, nCurOffset) == false)
                break;

            nViewId = byte2int(drawCmdData[nCurOffset+4],drawCmdData[nCurOffset+5],drawCmdData[nCurOffset+6],drawCmdData[nCurOffset+7]);
            nViewDataLen = byte2int(drawCmdData[nCurOffset+8],drawCmdData[nCurOffset+9],drawCmdData[nCurOffset+10],drawCmdData[nCurOffset+11]);
            // A packet for an unknown view is logged and skipped using its declared length, so
            // later packets for other views are still delivered.
            PxNativeViewProxy iPxNativeViewListener = FindViewListenerById(nViewId);
            if(iPxNativeViewListener != null &&
                    iPxNativeViewListener.getDrawListener() != null)
            {
                // The draw listener gets the whole buffer plus the payload start, which is the
                // offset after the header, and the payload length; no bytes are copied here.
                iPxNativeViewListener.getDrawListener().UpdateDrawData(drawCmdData,nCurOffset+12, nViewDataLen);
            }
            else
            {
                PxLog.Error("ViewPaintDataInSafe error not find nViewId:"+nViewId+" nViewDataLen:"+nViewDataLen);
            }
            // Advances past the payload and then the header, so the next read starts at the next
            // packet's marker.
            nCurOffset += nViewDataLen;
            nCurOffset += 12;
        }
    }

    /**
     * Delivers paint data on the main thread, either inline or by posting. When posted, the same
     * array is used later, so the engine must not reuse it before the post runs.
     */
    public static void CallJavaMgrViewPaintData(final byte[] drawCmdData, final int nValidDataLen) throws Exception {
        if(IsInMainThread())
        {
            ViewPaintDataInSafe(drawCmdData,nValidDataLen);
        }
        else
        {
            PxLog.Debug("CallJavaMgrViewPaintData not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public void CallInMainUI() {
                    ViewPaintDataInSafe(drawCmdData,nValidDataLen);
                }
            });
        }
    }

    /**
     * Forwards a request from the engine to open external content to the view's listener, on the
     * main thread. The proxy is looked up once, before any post, so a posted call still reaches
     * the proxy bound at request time even if the view is unbound meanwhile.
     */
    public static void CallJavaViewOnExternalOpen(final int nViewId, final int nOpenIndex, final String strUrl, final String strName, final String strFeatures, final boolean bReplace) throws Exception {
        final PxNativeViewProxy pxNativeView = FindViewListenerById(nViewId);
        if(IsInMainThread()) {
            if(pxNativeView != null) {
                if(pxNativeView.getViewListener() != null) {
                    pxNativeView.getViewListener().OnExternalOpen(strUrl, strName, strFeatures, bReplace, new IPxExternOpenListener() {
                        @Override
                        public void OnOpened(int nPxId, int nNewId, boolean bSuccess) {
                            // Reports back to the engine with the open index it supplied, so it
                            // can match the reply to its request; bSuccess is not passed on.
                            nativeViewExternOpened(nOpenIndex, nPxId, nNewId);
                        }
                    });
                }
            }
            else
            {
                PxLog.Error("CallJavaViewOnExternalOpen ViewId:"+nViewId+" not found");
            }
        }
        else
        {
            PxLog.Debug("CallJavaViewOnExternalOpen not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public void CallInMainUI() {
                    if(pxNativeView != null) {
                        if(pxNativeView.getViewListener() != null)
                            pxNativeView.getViewListener().OnExternalOpen(strUrl, strName, strFeatures, bReplace, new IPxExternOpenListener() {
                                @Override
                                public void OnOpened(int nPxId, int nNewId, boolean bSuccess) {
                                    nativeViewExternOpened(nOpenIndex, nPxId, nNewId);
                                }
                            });
                    }
                    else
                    {
                        PxLog.Error("CallJavaViewOnExternalOpen ViewId:"+nViewId+" not found");
                    }
                }
            });
        }
    }

    /**
     * Notifies the view's listener of an external close. Unlike the other view events, the
     * main-thread path also defers the call by 1 ms, so the listener never runs inside the native
     * call that raised it.
     */
    public static void CallJavaViewOnExternalClose(final int nViewId) throws Exception {
        final PxNativeViewProxy pxNativeView = FindViewListenerById(nViewId);
        if(IsInMainThread()) {
            CallInMainThreadDelay(new PxMainCall() {
                @Override
                public void CallInMainUI() {
                    if(pxNativeView != null) {
                        if(pxNativeView.getViewListener() != null)
                            pxNativeView.getViewListener().OnExternalClose();
                    }
                    else
                    {
                        PxLog.Error("CallJavaViewOnExternalClose ViewId:"+nViewId+" not found");
                    }
                }
            },1);
        }
        else
        {
            PxLog.Debug("CallJavaViewOnExternalClose not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public void CallInMainUI() {
                    if(pxNativeView != null) {
                        if(pxNativeView.getViewListener() != null)
                            pxNativeView.getViewListener().OnExternalClose();
                    }
                    else
                    {
                        PxLog.Error("CallJavaViewOnExternalClose ViewId:"+nViewId+" not found");
                    }
                }
            });
        }
    }

    /**
     * Passes a load result for a view to its listener on the main thread, inline when already
     * there and posted otherwise; a missing proxy is logged.
     */
    public static void CallJavaViewOnLoadComplete(final int nViewId, final String strUrl, final int nErrorCode) throws Exception {
        final PxNativeViewProxy pxNativeView = FindViewListenerById(nViewId);
        if(IsInMainThread()) {
            if(pxNativeView != null) {
                if(pxNativeView.getViewListener() != null)
                    pxNativeView.getViewListener().OnLoadComplete(strUrl, nErrorCode);
            }
            else
            {
                PxLog.Error("CallJavaViewOnLoadComplete ViewId:"+nViewId+" not found");
            }
        }
        else
        {
            PxLog.Debug("CallJavaViewOnLoadComplete not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public void CallInMainUI() {
                    if(pxNativeView != null) {
                        if(pxNativeView.getViewListener() != null)
                            pxNativeView.getViewListener().OnLoadComplete(strUrl, nErrorCode);
                    }
                    else
                    {
                        PxLog.Error("CallJavaViewOnLoadComplete ViewId:"+nViewId+" not found");
                    }
                }
            });
        }
    }

    /**
     * The engine passes the message before the code, but the listener takes the code first, so the
     * order is swapped when forwarding.
     */
    public static void CallJavaViewOnInternalError(final int nViewId, final String msg, final int error) throws Exception {
        final PxNativeViewProxy pxNativeView = FindViewListenerById(nViewId);
        if(IsInMainThread()) {
            if(pxNativeView != null) {
                if(pxNativeView.getViewListener() != null)
                    pxNativeView.getViewListener().OnInternalError(error, msg);
            }
            else
            {
                PxLog.Error("CallJavaViewOnInternalError ViewId:"+nViewId+" not found");
            }
        }
        else
        {
            PxLog.Debug("CallJavaViewOnInternalError not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public void CallInMainUI() {
                    if(pxNativeView != null) {
                        if(pxNativeView.getViewListener() != null)
                            pxNativeView.getViewListener().OnInternalError(error, msg);
                    }
                    else
                    {
                        PxLog.Error("CallJavaViewOnInternalError ViewId:"+nViewId+" not found");
                    }
                }
            });
        }
    }

    /**
     * Delivers a text message from the engine to the view's listener on the main thread, inline or
     * posted.
     */
    public static void CallJavaViewOnMessage(final int nViewId, final String strMessage) throws Exception {
        final PxNativeViewProxy pxNativeView = FindViewListenerById(nViewId);
        if(IsInMainThread()) {
            if(pxNativeView != null) {
                if(pxNativeView.getViewListener() != null)
                    pxNativeView.getViewListener().OnMessage(strMessage);
            }
            else
            {
                PxLog.Error("CallJavaViewOnMessage ViewId:"+nViewId+" not found");
            }
        }
        else
        {
            PxLog.Debug("CallJavaViewOnMessage not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public void CallInMainUI() {
                    if(pxNativeView != null) {
                        if(pxNativeView.getViewListener() != null)
                            pxNativeView.getViewListener().OnMessage(strMessage);
                    }
                    else
                    {
                        PxLog.Error("CallJavaViewOnMessage ViewId:"+nViewId+" not found");
                    }
                }
            });
        }
    }

    /**
     * Views are unbound in ViewDestroy only after nativeViewDestroy returns 0, so a destroy event
     * raised during that call still finds the proxy here.
     */
    public static void CallJavaViewOnDestroy(final int nViewId) throws Exception {
        final PxNativeViewProxy pxNativeView = FindViewListenerById(nViewId);
        if(IsInMainThread()) {
            // Deferred by 1 ms even on the main thread, like the external close, so OnViewDestroy
            // runs after the current native call has unwound.
            CallInMainThreadDelay(new PxMainCall() {
                @Override
                public void CallInMainUI() {
                    if(pxNativeView != null) {
                        if(pxNativeView.getViewListener() != null)
                            pxNativeView.getViewListener().OnViewDestroy();
                    }
                    else
                    {
                        PxLog.Error("CallJavaViewOnDestroy ViewId:"+nViewId+" not found");
                    }
                }
            },1);
        }
        else
        {
            PxLog.Debug("CallJavaViewOnDestroy not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public void CallInMainUI() {
                    if(pxNativeView != null) {
                        if(pxNativeView.getViewListener() != null)
                            pxNativeView.getViewListener().OnViewDestroy();
                    }
                    else
                    {
                        PxLog.Error("CallJavaViewOnDestroy ViewId:"+nViewId+" not found");
                    }
                }
            });
        }
    }

    /**
     * Needs a synchronous answer, so it is served only on the main thread and never posted; off
     * that thread, for unknown views, or with no listener it returns false.
     */
    public static boolean CallJavaViewOnConfirm(final int nViewId, final String pszMessage) throws Exception {
        if(IsInMainThread()) {
            PxNativeViewProxy pxNativeView = FindViewListenerById(nViewId);
            if(pxNativeView != null) {
                if(pxNativeView.getViewListener() != null)
                    return Boolean.TRUE.equals(pxNativeView.getViewListener().OnEventConfirm(pszMessage));
            }
            else
            {
                PxLog.Error("CallJavaViewOnConfirm ViewId:"+nViewId+" not found");
            }
        }
        else
        {
            PxLog.Debug("CallJavaViewOnConfirm not in main thread");
        }
        return false;
    }

    /**
     * Synchronous like CallJavaViewOnConfirm; returns the listener's text, or "" when called off
     * the main thread, for unknown views, or with no listener.
     */
    public static String CallJavaViewOnPrompt(final int nViewId, final String strText, final String pszMessage) throws Exception {
        if(IsInMainThread()) {
            PxNativeViewProxy pxNativeView = FindViewListenerById(nViewId);
            if(pxNativeView != null) {
                if(pxNativeView.getViewListener() != null)
                    return pxNativeView.getViewListener().OnEventPrompt(strText, pszMessage);
            }
            else
            {
                PxLog.Error("CallJavaViewOnPrompt ViewId:"+nViewId+" not found");
            }
        }
        else
        {
            PxLog.Debug("CallJavaViewOnPrompt not in main thread");
        }
        return "";
    }

    /**
     * nTransType is an ordinal index into EPxTransformType.values(); a value outside its range
     * throws ArrayIndexOutOfBoundsException when the listener call runs.
     */
    public static void CallJavaViewOnTransFromEvent(final int nViewId, final int nTransType, final int nXInfo, final int nYInfo) throws Exception {
        final PxNativeViewProxy pxNativeView = FindViewListenerById(nViewId);
        if(IsInMainThread()) {
            if(pxNativeView != null) {
                if(pxNativeView.getViewListener() != null)
                    pxNativeView.getViewListener().OnEventTransform(EPxTransformType.values()[nTransType], nXInfo,nYInfo);
            }
            else
            {
                PxLog.Error("CallJavaViewOnTransFromEvent ViewId:"+nViewId+" not found");
            }
        }
        else
        {
            PxLog.Debug("CallJavaViewOnTransFromEvent not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public void CallInMainUI() {
                    if(pxNativeView != null) {
                        if(pxNativeView.getViewListener() != null)
                            pxNativeView.getViewListener().OnEventTransform(EPxTransformType.values()[nTransType], nXInfo,nYInfo);
                    }
                    else
                    {
                        PxLog.Error("CallJavaViewOnTransFromEvent ViewId:"+nViewId+" not found");
                    }
                }
            });
        }
    }

    /**
     * Forwards the window pass flag for a view to its listener on the main thread, inline or
     * posted.
     */
    public static void CallJavaViewSetWindowPass(final int nViewId, final boolean beVar) throws Exception {
        final PxNativeViewProxy pxNativeView = FindViewListenerById(nViewId);
        if(IsInMainThread()) {
            if(pxNativeView != null) {
                if(pxNativeView.getViewListener() != null)
                    pxNativeView.getViewListener().OnSetWindowPass(beVar);
            }
            else
            {
                PxLog.Error("CallJavaViewSetWindowPass ViewId:"+nViewId+" not found");
            }
        }
        else
        {
            PxLog.Debug("CallJavaViewSetWindowPass not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public void CallInMainUI() {
                    if(pxNativeView != null) {
                        if(pxNativeView.getViewListener() != null)
                            pxNativeView.getViewListener().OnSetWindowPass(beVar);
                    }
                    else
                    {
                        PxLog.Error("CallJavaViewSetWindowPass ViewId:"+nViewId+" not found");
                    }
                }
            });
        }
    }

    /**
     * Forwards a window priority value for a view to its listener on the main thread, inline or
     * posted.
     */
    public static void CallJavaViewSetWindowPriority(final int nViewId, final int nVar) throws Exception {
        final PxNativeViewProxy pxNativeView = FindViewListenerById(nViewId);
        if(IsInMainThread()) {
            if(pxNativeView != null) {
                if(pxNativeView.getViewListener() != null)
                    pxNativeView.getViewListener().OnSetWindowPriority(nVar);
            }
            else
            {
                PxLog.Error("CallJavaViewSetWindowPriority ViewId:"+nViewId+" not found");
            }
        }
        else
        {
            PxLog.Debug("CallJavaViewSetWindowPriority not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public void CallInMainUI() {
                    if(pxNativeView != null) {
                        if(pxNativeView.getViewListener() != null)
                            pxNativeView.getViewListener().OnSetWindowPriority(nVar);
                    }
                    else
                    {
                        PxLog.Error("CallJavaViewSetWindowPriority ViewId:"+nViewId+" not found");
                    }
                }
            });
        }
    }

    /**
     * Asks the input system to open a keyboard for a view. On the main thread it returns the input
     * system's answer, or false for an unknown view; off it, the request is posted and true comes
     * back at once.
     */
    public static boolean CallJavaViewOnActivateInput(final int nViewId, final int nKeyboardType, final String strDefaultText, final String pszHintText) {
        boolean bRet = false;
        if(IsInMainThread()) {
            PxNativeViewProxy pxNativeView = FindViewListenerById(nViewId);
            if(pxNativeView != null) {
                // nKeyboardType is an ordinal index into EPxKeyBoardType; an out-of-range value
                // throws ArrayIndexOutOfBoundsException.
                bRet = PxInputSystem.OnActivateInput(nViewId, EPxKeyBoardType.values()[nKeyboardType], strDefaultText,pszHintText);
            }
            else
            {
                PxLog.Error("CallJavaViewOnActivateInput ViewId:"+nViewId+" not found");
            }
        }
        else
        {
            // Set before posting: the posted work has not run yet, so this true reports only that
            // the request was queued.
            bRet = true;
            PxLog.Debug("CallJavaViewOnActivateInput not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public void CallInMainUI() {
                    // Unlike the other posted view events, the view is looked up when the post
                    // runs, so a view unbound in the meantime is logged as not found instead of
                    // being served.
                    PxNativeViewProxy pxNativeView = FindViewListenerById(nViewId);
                    if(pxNativeView != null) {
                        PxInputSystem.OnActivateInput(nViewId, EPxKeyBoardType.values()[nKeyboardType], strDefaultText,pszHintText);
                    }
                    else
                    {
                        PxLog.Error("CallJavaViewOnActivateInput ViewId:"+nViewId+" not found");
                    }
                }
            });
        }
        return bRet;
    }

    /**
     * Mirror of CallJavaViewOnActivateInput for closing the keyboard: on the main thread it
     * returns the input system's result, off it the call is posted and true is returned.
     */
    public static boolean CallJavaViewOnDeactivateInput(final int nViewId) {
        boolean bRet = false;
        if(IsInMainThread()) {
            PxNativeViewProxy pxNativeView = FindViewListenerById(nViewId);
            if(pxNativeView != null) {
                bRet = PxInputSystem.OnDeactivateInput(nViewId);
            }
            else
            {
                PxLog.Error("CallJavaViewOnDeactivateInput ViewId:"+nViewId+" not found");
            }
        }
        else
        {
            bRet = true;
            PxLog.Debug("CallJavaViewOnDeactivateInput not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public void CallInMainUI() {
                    PxNativeViewProxy pxNativeView = FindViewListenerById(nViewId);
                    if(pxNativeView != null) {
                        PxInputSystem.OnDeactivateInput(nViewId);
                    }
                    else
                    {
                        PxLog.Error("CallJavaViewOnDeactivateInput ViewId:"+nViewId+" not found");
                    }
                }
            });
        }
        return bRet;
    }

    /**
     * Reads the clipboard through PxEmbedMgr only on the main thread; on any other thread it
     * returns "" without posting.
     */
    public static String CallJavaViewGetClipboardText(final int nViewId) {
        String result = "";
        if (IsInMainThread()) {
            result = PxEmbedMgr.GetClipboard();
        }
        return result;
    }

    /**
     * Writes the clipboard only on the main thread; on any other thread it returns without doing
     * anything.
     */
    public static void CallJavaViewSetClipboardText(final int nViewId, final String text) {
        if (IsInMainThread()) {
            PxEmbedMgr.SetClipboard(text);
        }
    }

    /**
     * nTypeIndex is an ordinal of EPxDrawCapabilitySupportType; off the main thread the answer is
     * false without asking the canvas manager.
     */
    public static boolean CallJavaViewCheckSupportCapability(int nTypeIndex) throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewCheckSupportCapability must be call in main thread");
            return false;
        }
        return PxCanvasMgr.Ptr().CheckSupport(EPxDrawCapabilitySupportType.values()[nTypeIndex]);
    }

    /**
     * Creates a named image through the view's draw listener and returns its id. 0 is returned off
     * the main thread, for an unknown view, and for a view without a draw listener; both lookup
     * failures log the same not-found message.
     */
    public static int CallJavaViewResCreateImage(int nViewId, String strName) throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewResCreateImage must be call in main thread");
            return 0;
        }
        PxNativeViewProxy iPxNativeViewListener = FindViewListenerById(nViewId);
        if(iPxNativeViewListener != null &&
                iPxNativeViewListener.getDrawListener() != null) {
            return iPxNativeViewListener.getDrawListener().CreateImage(strName);
        }
        PxLog.Error("CallJavaViewResCreateImage ViewId:"+nViewId+" not found");
        return 0;
    }

    /**
     * nPixelFormat is an ordinal of EPxPixelFormat; the raw bytes, size and flag go to the draw
     * listener unchanged.
     */
    public static boolean CallJavaViewResUpdateImageByRawData(int nViewId, int nImageId, int nWidth, int nHeight, int nImageFlag, int nPixelFormat,byte[] imageData) throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewResUpdateImageByRawData must be call in main thread");
            return false;
        }
        PxNativeViewProxy iPxNativeViewListener = FindViewListenerById(nViewId);
        if(iPxNativeViewListener != null &&
                iPxNativeViewListener.getDrawListener() != null) {
            return iPxNativeViewListener.getDrawListener().UpdateImage(nImageId, nWidth, nHeight, nImageFlag, EPxPixelFormat.values()[nPixelFormat], imageData);
        }
        PxLog.Error("CallJavaViewResUpdateImageByRawData ViewId:"+nViewId+" not found");
        return false;
    }

    /**
     * Returns the width when nIndex is 0 and the height for any other value, so both 1 and -1
     * yield the height; 0 when the call cannot be served.
     */
    public static int CallJavaViewResGetImageSize(int nViewId, int nImageId, int nIndex) throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewResGetImageSize must be call in main thread");
            return 0;
        }
        PxNativeViewProxy iPxNativeViewListener = FindViewListenerById(nViewId);
        if(iPxNativeViewListener != null &&
                iPxNativeViewListener.getDrawListener() != null) {
            if(nIndex == 0)
                return iPxNativeViewListener.getDrawListener().GetImageWidth(nImageId);
            else
                return iPxNativeViewListener.getDrawListener().GetImageHeight(nImageId);
        }
        PxLog.Error("CallJavaViewResGetImageSize ViewId:"+nViewId+" not found");
        return 0;
    }

    /**
     * Asks the draw listener whether an image id refers to an external image; false when called
     * off the main thread or the view cannot be served.
     */
    public static boolean CallJavaViewResIsExternalImage(int nViewId, int nImageId) throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewResIsExternalImage must be call in main thread");
            return false;
        }
        PxNativeViewProxy iPxNativeViewListener = FindViewListenerById(nViewId);
        if(iPxNativeViewListener != null &&
                iPxNativeViewListener.getDrawListener() != null) {
            return iPxNativeViewListener.getDrawListener().IsImageExternal(nImageId);
        }
        PxLog.Error("CallJavaViewResIsExternalImage ViewId:"+nViewId+" not found");
        return false;
    }

    /**
     * Deletes an image through the view's draw listener and returns its result; false when called
     * off the main thread or the view cannot be served.
     */
    public static boolean CallJavaViewResDeleteImage(int nViewId, int nImageId) throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewResDeleteImage must be call in main thread");
            return false;
        }
        PxNativeViewProxy iPxNativeViewListener = FindViewListenerById(nViewId);
        if(iPxNativeViewListener != null &&
                iPxNativeViewListener.getDrawListener() != null) {
            return iPxNativeViewListener.getDrawListener().DeleteImage(nImageId);
        }
        PxLog.Error("CallJavaViewResDeleteImage ViewId:"+nViewId+" not found");
        return false;
    }

    /**
     * nItalic is an ordinal of EPxFontStyle, while weight and decoration pass through as plain
     * ints; returns the draw listener's font id, or 0.
     */
    public static int CallJavaViewResCreateFont(int nViewId, String fontName, int nFontSize, int nWeight, int unDecoration, int nItalic) throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewResCreateFont must be call in main thread");
            return 0;
        }
        PxNativeViewProxy iPxNativeViewListener = FindViewListenerById(nViewId);
        if(iPxNativeViewListener != null &&
                iPxNativeViewListener.getDrawListener() != null) {
            return iPxNativeViewListener.getDrawListener().CreateFont(fontName, nFontSize, nWeight, unDecoration, EPxFontStyle.values()[nItalic]);
        }
        PxLog.Error("CallJavaViewResCreateFont ViewId:"+nViewId+" not found");
        return 0;
    }

    /**
     * nIndex is an ordinal of EPxFontInfo that picks which metric to return for the font; 0 when
     * the call cannot be served.
     */
    public static int CallJavaViewResGetFontInfo(int nViewId, int nFontId, int nIndex) throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewResGetFontInfo must be call in main thread");
            return 0;
        }
        PxNativeViewProxy iPxNativeViewListener = FindViewListenerById(nViewId);
        if(iPxNativeViewListener != null &&
                iPxNativeViewListener.getDrawListener() != null) {
            return iPxNativeViewListener.getDrawListener().GetFontInfo(nFontId, EPxFontInfo.values()[nIndex]);
        }
        PxLog.Error("CallJavaViewResGetFontInfo ViewId:"+nViewId+" not found");
        return 0;
    }

    /**
     * Starts a font registration that may finish later. The outcome reaches the engine through
     * nativeFontRegister, tagged with the registration index and view id captured here.
     */
    public static void CallJavaViewResRegisterFont(final int nViewId, final int nRegFontIndex, String strFamily, String strUrl, String strWeight, int nStyleIndex) throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewResRegisterFont must be call in main thread");
            return;
        }
        PxNativeViewProxy iPxNativeViewListener = FindViewListenerById(nViewId);
        if(iPxNativeViewListener != null &&
                iPxNativeViewListener.getDrawListener() != null) {
            iPxNativeViewListener.getDrawListener().RegisterFont(strFamily, strUrl, strWeight, EPxFontStyle.values()[nStyleIndex], new IPxRegisterFontListener() {
                @Override
                public void OnRegisterCall(boolean beSuccess) {
                    nativeFontRegister(nRegFontIndex, nViewId, beSuccess);
                }
            });
        }
        else {
            PxLog.Error("CallJavaViewResRegisterFont ViewId:" + nViewId + " not found");
        }
    }

    /**
     * Measures text width in the given font; 0 when called off the main thread or when the view
     * cannot be served.
     */
    public static float CallJavaViewResTextWidth(int nViewId, int nFontId, String strText) throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewResTextWidth must be call in main thread");
            return 0.0f;
        }
        PxNativeViewProxy iPxNativeViewListener = FindViewListenerById(nViewId);
        if(iPxNativeViewListener != null &&
                iPxNativeViewListener.getDrawListener() != null) {
            return iPxNativeViewListener.getDrawListener().MeasureTextWidth(nFontId, strText);
        }
        PxLog.Error("CallJavaViewResTextWidth ViewId:"+nViewId+" not found");
        return  0;
    }

    /**
     * Returns the canvas manager's default font size; 0 when called off the main thread.
     */
    public static int CallJavaViewResDefaultFontSize() throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewResDefaultFontSize must be call in main thread");
            return 0;
        }
        return PxCanvasMgr.Ptr().DefaultFontSize();
    }

    /**
     * Returns the canvas manager's default font name; "" when called off the main thread.
     */
    public static String CallJavaViewResDefaultFontName() throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewResDefaultFontName must be call in main thread");
            return "";
        }
        return PxCanvasMgr.Ptr().DefaultFontName();
    }

    /**
     * Converts a point size to pixels through the canvas manager; 0.0f when called off the main
     * thread.
     */
    public static float CallJavaViewResPtToPix(int nPt) throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewResPtToPix must be call in main thread");
            return 0.0f;
        }
        return PxCanvasMgr.Ptr().PtToPix(nPt);
    }

    /**
     * Deletes a font through the view's draw listener and returns its result; false when called
     * off the main thread or when the view cannot be served.
     */
    public static boolean CallJavaViewResDeleteFont(int nViewId, int nFontId) throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewResDeleteFont must be call in main thread");
            return false;
        }
        PxNativeViewProxy iPxNativeViewListener = FindViewListenerById(nViewId);
        if(iPxNativeViewListener != null &&
                iPxNativeViewListener.getDrawListener() != null) {
            return iPxNativeViewListener.getDrawListener().DeleteFont(nFontId);
        }
        PxLog.Error("CallJavaViewResDeleteFont ViewId:"+nViewId+" not found");
        return false;
    }

    /**
     * Creates a slot for a url and tag through the view's draw listener and returns its id; 0 when
     * called off the main thread or when the view cannot be served.
     */
    public static int CallJavaViewResCreateSlot(int nViewId,String strUrl, String strSlotTag) throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewResCreateSlot must be call in main thread");
            return 0;
        }
        PxNativeViewProxy iPxNativeViewListener = FindViewListenerById(nViewId);
        if(iPxNativeViewListener != null &&
                iPxNativeViewListener.getDrawListener() != null) {
            return iPxNativeViewListener.getDrawListener().CreateSlot(strUrl, strSlotTag);
        }
        PxLog.Error("CallJavaViewResCreateSlot ViewId:"+nViewId+" not found");
        return 0;
    }

    /**
     * Deletes a slot through the view's draw listener and returns its result; false when called
     * off the main thread or when the view cannot be served.
     */
    public static boolean CallJavaViewResDeleteSlot(int nViewId, int nSlotId) throws Exception {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaViewResDeleteSlot must be call in main thread");
            return false;
        }
        PxNativeViewProxy iPxNativeViewListener = FindViewListenerById(nViewId);
        if(iPxNativeViewListener != null &&
                iPxNativeViewListener.getDrawListener() != null) {
            return iPxNativeViewListener.getDrawListener().DeleteSlot(nSlotId);
        }
        PxLog.Error("CallJavaViewResDeleteSlot ViewId:"+nViewId+" not found");
        return false;
    }

    /**
     * Has no main-thread check, unlike the glyph calls below; returns -1 when the bitmap font
     * manager has no instance, and otherwise the manager's result.
     */
    public static int CallJavaCreateBitmapFont(String strFontFamily, int nWeight, int nItalic, int[] fontInfo) {
        if(PxFontBitmapMgr.Instance() != null)
            return PxFontBitmapMgr.Instance().CreateBitmapFont(strFontFamily, nWeight, EPxFontStyle.values()[nItalic], fontInfo);
        else
        {
            PxLog.Error("CallJavaCreateBitmapFont error not init");
            return -1;
        }
    }

    /**
     * Returns -1 off the main thread, -3 with no bitmap font manager, or else the manager's
     * result. On that last path it writes six glyph values into fontInfo, which must hold at least
     * six ints.
     */
    public static int CallJavaBitmapFontBuildText(int nBitmapFontId, int nUnicodeChar, int nOutDataMaxWidth, int nOutDataMaxHeight, int[] fontInfo) {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaBitmapFontBuildText must be call in main thread");
            return -1;
        }
        if(PxFontBitmapMgr.Instance() != null) {
            PxBitmapGlyphInfo pxBitmapGlyphInfo = new PxBitmapGlyphInfo();
            int nRet = PxFontBitmapMgr.Instance().GetGlyphBitmapFontInfo(nBitmapFontId, nUnicodeChar, pxBitmapGlyphInfo, nOutDataMaxWidth, nOutDataMaxHeight);
            // Slots 0 to 5 take, in order, the advance, the bearing value, then the top-left x and
            // y and the bottom-right x and y of the glyph box; the engine reads them by these
            // positions.
            fontInfo[0] = pxBitmapGlyphInfo.mIntAdvance;
            fontInfo[1] = pxBitmapGlyphInfo.mIntLeftSideBearingRate;
            fontInfo[2] = pxBitmapGlyphInfo.mIntLeftTopX;
            fontInfo[3] = pxBitmapGlyphInfo.mIntLeftTopY;
            fontInfo[4] = pxBitmapGlyphInfo.mIntRightBottomX;
            fontInfo[5] = pxBitmapGlyphInfo.mIntRightBottomY;
            return nRet;
        }
        else
        {
            PxLog.Error("CallJavaCreateBitmapFont error not init");
            return -3;
        }
    }

    /**
     * Renders one glyph into fontData at the given pixel size and returns the manager's result; -1
     * off the main thread, -3 with no bitmap font manager.
     */
    public static int CallJavaBitmapFontRenderText(int nBitmapFontId, int nUnicodeChar, int nFontPixelWidth, int nFontPixelHeight, int[] fontData) {
        if(IsInMainThread() == false)
        {
            PxLog.Error("CallJavaBitmapFontRenderText must be call in main thread");
            return -1;
        }
        if(PxFontBitmapMgr.Instance() != null) {
            PxBitmapGlyphInfo pxBitmapGlyphInfo = new PxBitmapGlyphInfo();
            int nRet = PxFontBitmapMgr.Instance().RenderGlyphBitmapFontData(nBitmapFontId, nUnicodeChar, nFontPixelWidth, nFontPixelHeight, fontData);
            return nRet;
        }
        else
        {
            PxLog.Error("CallJavaBitmapFontRenderText error not init");
            return -3;
        }
    }

    /**
     * Has no main-thread check; returns false when the bitmap font manager has no instance, and
     * otherwise the manager's result.
     */
    public static boolean CallJavaDestroyBitmapFont(int nBitmapFontId) {
        if(PxFontBitmapMgr.Instance() != null)
            return PxFontBitmapMgr.Instance().DestroyBitmapFont(nBitmapFontId);
        else
        {
            PxLog.Error("CallJavaDestroyBitmapFont error not init");
            return false;
        }
    }

    /**
     * Registers a font file path under a family name with the canvas manager, on the calling
     * thread.
     */
    public static boolean CallJavaAddNativeFontByPath(String strFontFamily, String strFontPath) {
        return PxCanvasMgr.Ptr().AddFontByPath(strFontFamily, strFontPath);
    }

    /**
     * Registers in-memory font bytes under a family name with the canvas manager, on the calling
     * thread.
     */
    public static boolean CallJavaFunAddNativeFontByData(String strFontFamily, byte[] fontData) {
        return PxCanvasMgr.Ptr().AddFontByBuffer(strFontFamily, fontData);
    }

    /**
     * Asks the canvas manager whether a family, weight and style is supported; nItalic is passed
     * as a plain int here, not mapped to an enum.
     */
    public static int CallJavaFunCheckNativeFontSupport(String strFontFamily, int nWeight, int nItalic) {
        return PxCanvasMgr.Ptr().CheckFontSupport(strFontFamily, nWeight, nItalic);
    }

    /**
     * Forwards an open request from the engine to the VM listener on the calling thread and
     * returns the listener's result, or 0 for an unknown VM. The reply reaches the engine through
     * nativeVmExternOpened with the same open index.
     */
    public static int CallJavaVmOnExternalOpen(int nVMId, final int nOpenIndex, String strUrl, String strName, String strFeatures, boolean bReplace) throws Exception {
        IPxVmListener iPxVmListener = FindVmListenerById(nVMId);
        if(iPxVmListener != null)
        {
            return iPxVmListener.OnExternalOpen(strUrl, strName, strFeatures, bReplace, new IPxExternOpenListener() {
                @Override
                public void OnOpened(int nPxId, int nNewId, boolean bSuccess) {
                    nativeVmExternOpened(nOpenIndex, nPxId, nNewId);
                }
            });
        }
        PxLog.Error("CallJavaVmOnExternalOpen nVMId:"+nVMId+ " not found");
        return 0;
    }

    /**
     * VM events, unlike view events, are not moved to the main thread; the listener runs on
     * whatever thread the engine calls from.
     */
    public static void CallJavaVmOnExternalClose(int nVMId) throws Exception {
        IPxVmListener iPxVmListener = FindVmListenerById(nVMId);
        if(iPxVmListener != null)
            iPxVmListener.OnExternalClose();
        else
            PxLog.Error("CallJavaVmOnExternalClose nVMId:"+nVMId+ " not found");
    }

    /**
     * Delivers a load result to the VM listener on the calling thread; an unknown VM id is logged.
     */
    public static void CallJavaVmOnLoadComplete(int nVMId, String strUrl, int nErrorCode) throws Exception {
        IPxVmListener iPxVmListener = FindVmListenerById(nVMId);
        if(iPxVmListener != null)
            iPxVmListener.OnLoadComplete(strUrl, nErrorCode);
        else
            PxLog.Error("CallJavaVmOnLoadComplete nVMId:"+nVMId+ " not found");
    }

    /**
     * As for views, the message and code order is swapped to match the listener's parameters.
     */
    public static void CallJavaVmOnInternalError(int nVMId, String msg, int error) throws Exception {
        IPxVmListener iPxVmListener = FindVmListenerById(nVMId);
        if(iPxVmListener != null)
            iPxVmListener.OnInternalError(error, msg);
        else
            PxLog.Error("CallJavaVmOnInternalError nVMId:"+nVMId+ " not found");
    }

    /**
     * Delivers a text message to the VM listener on the calling thread; an unknown VM id is
     * logged.
     */
    public static void CallJavaVmOnMessage(int nVMId, String strMessage) throws Exception {
        IPxVmListener iPxVmListener = FindVmListenerById(nVMId);
        if(iPxVmListener != null)
            iPxVmListener.OnMessage(strMessage);
        else
            PxLog.Error("CallJavaVmOnMessage nVMId:"+nVMId+ " not found");
    }

    /**
     * Checks presence and then fetches under two separate lock holds, so the VM can be unbound in
     * between; the null check below covers that.
     */
    public static void CallJavaVmOnDestroy(int nVMId) throws Exception {
        if(ContainsVmListenerById(nVMId))
        {
            IPxVmListener iPxVmListener = FindVmListenerById(nVMId);
            if(iPxVmListener != null)
                iPxVmListener.OnDestroy();
        }
        else
            PxLog.Error("CallJavaVmOnDestroy nVMId:"+nVMId+ " not found");
    }

    /**
     * Turns native-side logging on or off.
     */
    public static void EnableJniLog(boolean bOpenJniLog)
    {
        nativeEnableJniLog(bOpenJniLog);
    }

    /**
     * Sets whether native log lines are passed up through CallJavaMgrLog.
     */
    public static void EnableJniLogToJava(boolean bOpenJniLogToJava)
    {
        nativeEnableJniLogToJava(bOpenJniLogToJava);
    }

    public static void SwitchJniLogGroup(EPxLogGroupType ePxLogGroupType, boolean beOpen)
    {
        // The enum's ordinal is sent, so the native codes follow declaration order, the same order
        // CallJavaMgrLog maps back.
        nativeSwitchJniLogGroup(ePxLogGroupType.ordinal(),beOpen);
    }

    public static void SwitchJniLogType(EPxLogLevelType ePxLogLevelType, boolean beOpen)
    {
        // Sends the level's ordinal, matching the 0 to 3 codes that CallJavaMgrLog decodes.
        nativeSwitchJniLogType(ePxLogLevelType.ordinal(),beOpen);
    }

    /**
     * Starts the engine and returns nativeStartup's result. The host listener is stored first, and
     * the caller's thread is reported to the engine as being the main thread or not.
     */
    public static int Startup(Context context,	                                 //安卓Context
                              IPxNativeEmbedListener INativeEmbedListener,  //安卓Embedded绑定接口
                              String                 strCachePath,                 //本地存储和数据缓存路径
                              int                 nCoreLibVersionTag,           //核心库版本号
                              int                  nScreenW,                    //屏幕宽
                              int                  nScreenH,                    //屏幕高

                              boolean               bSupportNativeFont,          //是否支持原生字体渲染
                              String                 strNativeFontDefaultFamily,  //原生渲染字体名字
                              int                  nNativeFontDefaultSize,      //原生渲染默认字体大小
                              boolean                bSupportSystemFont,          //是否支持系统字体渲染

                              int               nSystemFontLoadType,        //系统字体加载方式
                              boolean                 bAsyncLoadSystemFont,      //是否异步加载系统字体
                              String               strSystemFontDefaultFamily,     //系统字体默认字体名字
                              int                 nSystemFontDefaultSize,       //系统字体默认大小
                              boolean                  bSystemFontSupportFallBackFont,   //系统字体是否支持回退字体

                              String                strLibName,        //加载的依赖库
                              String                strSecretKey        //密钥
    ){
        // Stored before the native call, so log and file-load requests the engine sends during
        // startup already find a listener.
        gINativeEmbedListener = INativeEmbedListener;

        // Calls context.getAssets() directly, so a null context throws NullPointerException before
        // the engine is reached.
        return nativeStartup(context,context.getAssets(), strCachePath, nCoreLibVersionTag, nScreenW, nScreenH, IsInMainThread(),
                bSupportNativeFont, strNativeFontDefaultFamily, nNativeFontDefaultSize, bSupportSystemFont,
                nSystemFontLoadType, bAsyncLoadSystemFont, strSystemFontDefaultFamily, nSystemFontDefaultSize, bSystemFontSupportFallBackFont, strLibName, strSecretKey);
    }

    /**
     * Asks the engine whether startup has completed; no Java-side state is consulted.
     */
    public static boolean IsStartUp() {
        return nativeIsStartUp();
    }

    public static String Version()
    {
        return nativeVersion();
    }

    /**
     * Advances the engine by one frame; how often it is called sets the engine's tick rate.
     */
    public static void MainFrameTick()
    {
        nativeMainFrameTick();
    }

    /**
     * UI-side counterpart of MainFrameTick, also forwarded straight to the engine.
     */
    public static void MainUIFrameTick()
    {
        nativeMainUIFrameTick();
    }

    public static int SetInnerDefaultFont(String fontName)
    {
        return nativeSetInnerDefaultFont(fontName);
    }

    /**
     * Turns a null native result into "", so callers never get null.
     */
    public static String GetInnerDefaultFont()
    {
        String strRet = nativeInnerGetDefaultFont();
        if(strRet != null) {
            return strRet;
        }
        return "";
    }

    public static int SetInnerDefaultFontSize(int nNewSize)
    {
        return nativeSetInnerDefaultFontSize(nNewSize);
    }

    public static int InnerGetDefaultFontSize()
    {
        return nativeInnerGetDefaultFontSize();
    }

    public static int AddInnerFontByBuffer(String fontName, byte[] fontBuffer)
    {
        return nativeAddInnerFontByBuffer(fontName, fontBuffer);
    }

    /**
     * beAssets tells the engine whether fontPath is inside the app's assets or on the file system.
     */
    public static int AddInnerFontByPath(String fontName, String fontPath, boolean beAssets)
    {
        return nativeAddInnerFontByPath(fontName, fontPath, beAssets);
    }

    /**
     * Tells the engine the app has moved to the foreground.
     */
    public static void ForeGround() {
        nativeForeGround();
    }

    /**
     * Tells the engine the app has moved to the background.
     */
    public static void BackGround() {
        nativeBackGround();
    }

    /**
     * Java-side maps, ids and the host listener are cleared only when the engine returns 0; on any
     * other code the bindings stay and can still receive callbacks.
     */
    public static int Shutdown() {
        int nRet = nativeShutdown();
        if(nRet == 0)
        {
            ClearAll();
        }

        return nRet;
    }

    /**
     * Creates a native view drawing into surface and returns its id. Only an id above 0 gets a
     * proxy bound, so 0 or a negative value means failure and no events for it can be routed.
     */
    public static int ViewCreate(IPxViewListener iPxViewListener, IPxViewDrawListener iPxViewDrawListener, Surface surface, int nWidth, int nHeight, float scale, boolean bAsync) {
        int nViewId = nativeViewCreate(surface,nWidth, nHeight, scale, bAsync);
        if(nViewId > 0)
        {
            BindViewListener(nViewId, new PxNativeViewProxy(iPxViewListener, iPxViewDrawListener));
        }

        return nViewId;
    }

    /**
     * Starts loading a url into a view; completion is reported later through
     * CallJavaViewOnLoadComplete.
     */
    public static int ViewLoadUrl(int nViewId, String url)
    {
        return nativeViewLoadUrl(nViewId,url);
    }

    /**
     * Loads bytes into a view, with baseUrl used to resolve relative references.
     */
    public static int ViewLoadData(int nViewId , byte[] data, String baseUrl)
    {
        return nativeViewLoadData(nViewId, data, baseUrl);
    }

    /**
     * Forwards a pointer event with four coordinates, a button code and a press state; the
     * engine's boolean answer is returned unchanged.
     */
    public static boolean ViewMouseEvent(int nViewId, int nXpos, int nYpos, int nZpos, int nWpos, int nBtnType, boolean bDown) {
        return nativeViewMouseEvent(nViewId, nXpos, nYpos, nZpos, nWpos, nBtnType, bDown);
    }

    /**
     * Forwards one touch point and its phase code; returns the engine's answer unchanged.
     */
    public static boolean ViewTouchEvent(int nViewId, int nXpos, int nYpos, int nTouchPoint, int nTouchPhase) {
        return nativeViewTouchEvent(nViewId, nXpos, nYpos, nTouchPoint, nTouchPhase);
    }

    /**
     * Sends typed text to a view with flags for end of input, lost focus and replacement of the
     * current text.
     */
    public static int ViewKeyBoardInput(int nViewId, String strInput, boolean bEndInput, boolean bLostFocus, boolean bReplace)
    {
        return nativeViewKeyBoardInput(nViewId, strInput, bEndInput, bLostFocus, bReplace);
    }

    public static boolean ViewKeyEvent(int nViewId, int keyCode)
    {
        return nativeViewKeyEvent(nViewId, keyCode);
    }

    /**
     * Resizes a view's drawing area and returns the engine's result code.
     */
    public static int ViewUpdateSize(int nViewId, int nWidth, int nHeight)
    {
        return nativeViewUpdateSize(nViewId, nWidth, nHeight);
    }


    public static void ViewUpdateScreenSize(int nViewId, int nScreenWidth, int nScreenHeight)
    {
        nativeViewUpdateScreenSize(nViewId, nScreenWidth, nScreenHeight);
    }

    public static void ViewResume(int nViewId)
    {
        nativeViewResume(nViewId);
    }

    public static void ViewPause(int nViewId)
    {
        nativeViewPause(nViewId);
    }

    /**
     * Synchronous message to another view; returns the engine's reply string.
     */
    public static String ViewSendMessage(int nViewId, String strMsg, int nToViewId)
    {
        return nativeViewSendMessage(nViewId, strMsg, nToViewId);
    }

    /**
     * Asynchronous counterpart of ViewSendMessage; returns only the engine's status code.
     */
    public static int ViewPostMessage(int nViewId, String strMsg, int nToViewId)
    {
        return nativeViewPostMessage(nViewId, strMsg, nToViewId);
    }

    /**
     * Closes a view without unbinding its proxy; only ViewDestroy removes the binding.
     */
    public static int ViewClose(int nViewId)
    {
        return nativeViewClose(nViewId);
    }

    /**
     * The proxy is removed only after the engine returns 0, so any destroy event raised during the
     * native call can still find it.
     */
    public static int ViewDestroy(int nViewId)
    {
        int nRet = nativeViewDestroy(nViewId);
        if(nRet == 0)
        {
            RemoveViewListenerById(nViewId);
        }

        return nRet;
    }

    //Script Start
    public static int ScriptVMCreate(IPxVmListener pxVmListener, boolean bAsync, Boolean bSupportAttachMode, int nWaitTime) {
        // Passing a null bSupportAttachMode throws NullPointerException when it is unboxed for the
        // native call. Only an id above 0 gets its listener bound.
        int nVmId = nativeVMCreate(bAsync, bSupportAttachMode, nWaitTime);
        if(nVmId > 0) {
            BindVmListener(nVmId, pxVmListener);
        }
        return nVmId;
    }

    /**
     * Runs a script file in the VM, passing nWaitTime on to the engine unchanged.
     */
    public static int ScriptVMDoFile(int vmId, String strUrl, int nWaitTime) {
        return nativeVMDoFile(vmId, strUrl, nWaitTime);
    }

    /**
     * Runs script bytes in the VM under a module name, with bModule passed through as a flag.
     */
    public static int ScriptVMDoBuffer(int vmId, byte[] buffer, String strModuleName, boolean bModule, int nWaitTime) {
        return nativeVMDoBuffer(vmId,buffer,strModuleName, bModule,nWaitTime);
    }

    /**
     * Advances one VM by a frame and returns the engine's code.
     */
    public static int ScriptVMFrameTick(int vmId) {
        return nativeVMFrameTick(vmId);
    }

    public static int ScriptVMPostMessage(int vmId, String pszMessage, int nToVmID) {
        return nativeVMPostMessage(vmId, pszMessage,nToVmID);
    }
    /**
     * Like ScriptVMPostMessage, but also tells the engine whether the caller is on the main
     * thread.
     */
    public static int ScriptVMPostMessageSafeThread(int vmId, String pszMessage, int nToVmID) {
        // Looper.myLooper() is null on threads without a Looper, so this is true only on the main
        // thread.
        boolean isCurMainThread = (Looper.myLooper() == Looper.getMainLooper());
        return nativeVMPostMessageSafeThread(vmId, pszMessage,nToVmID, isCurMainThread);
    }

    /**
     * Synchronous VM message; returns the engine's reply string, waiting by nWaitTime as the
     * engine interprets it.
     */
    public static String ScriptVMSendMessage(int vmId, String pszMessage, int nToVmID, int nWaitTime) {
        return nativeVMSendMessage(vmId, pszMessage,nToVmID,nWaitTime);
    }
    /**
     * Same main-thread flag as ScriptVMPostMessageSafeThread, computed the same way.
     */
    public static String ScriptVMSendMessageSafeThread(int vmId, String pszMessage, int nToVmID, int nWaitTime) {
        boolean isCurMainThread = (Looper.myLooper() == Looper.getMainLooper());
        return nativeVMSendMessageSafeThread(vmId, pszMessage,nToVmID,nWaitTime, isCurMainThread);
    }

    /**
     * Attaches the calling thread to a VM in the engine; nativeVMCreate takes the
     * bSupportAttachMode flag.
     */
    public static boolean ScriptVMAttachCurrentThread(int vmId) {
        return nativeVMAttachCurrentThread(vmId);
    }

    public static boolean ScriptVMDetachCurrentThread(int vmId) {
        if(Looper.myLooper() == Looper.getMainLooper())
        {
        }
        return nativeVMDetachCurrentThread(vmId);
    }

    /**
     * Closes a VM but keeps its listener bound; only ScriptVMDestroy unbinds it.
     */
    public static int ScriptVMFrameClose(int vmId, int nWaitTime) {
        return nativeVMClose(vmId, nWaitTime);
    }

    /**
     * Unbinds the VM listener only when the engine returns 0, so VM events raised during the
     * native call still reach it.
     */
    public static int ScriptVMDestroy(int vmId, int nWaitTime) {
        int nRet = nativeVMDestroy(vmId, nWaitTime);
        if(nRet == 0)
        {
            RemoveVmListenerById(vmId);
        }
        return nRet;
    }
    //Script End

    public static native boolean  nativeIsStartUp();
    /**
     * Engine version string, returned through Version unchanged.
     */
    public native static String   nativeVersion();
    public native static void     nativeMainFrameTick();
    public native static void     nativeMainUIFrameTick();
    /**
     * Sets the engine's built-in default font and returns its status code.
     */
    public native static int nativeSetInnerDefaultFont(String fontName);
    public native static String nativeInnerGetDefaultFont();
    public native static int nativeSetInnerDefaultFontSize(int nNewSize);
    public native static int nativeInnerGetDefaultFontSize();
    /**
     * Adds a font from in-memory bytes to the engine's built-in font set.
     */
    public native static int nativeAddInnerFontByBuffer(String fontName,byte[] fontBuffer);
    public native static int nativeAddInnerFontByPath(String fontName, String fontPath, boolean beAssets);
    public native static void nativeForeGround();
    public native static void nativeBackGround();

    /**
     * Receives the arguments from Startup in the same order, plus the AssetManager taken from the
     * context and the main-thread flag.
     */
    public native static int 		nativeStartup(
            Context              context,
            AssetManager         assetManager,
            String 		         pszCachePath,               ///<存放本地缓存文件的路径
            int              	 nCoreLibVersionTag,         ///<核心库版本号
            int					 nScreenW,				   /// <屏幕宽度
            int					 nScreenH,                      ///<屏幕高度
            boolean              bInMainThread,               ///<是否在主线程调用

            boolean               bSupportNativeFont,          //是否支持原生字体渲染
            String                 strNativeFontDefaultFamily,    //原生渲染字体名字
            int                  nNativeFontDefaultSize,      //原生渲染默认字体大小
            boolean                bSupportSystemFont,          //是否支持系统字体渲染

            int               nSystemFontLoadType,         //系统字体加载方式
            boolean                 bAsyncLoadSystemFont,      //是否异步加载系统字体
            String                strSystemFontDefaultFamily,      //系统字体默认字体名字
            int                  nSystemFontDefaultSize,       //默认字体大小
            boolean                  bSystemFontSupportFallBackFont,   //系统字体是否支持回退字体

            String                strLibName,        //加载的依赖库
            String                strSecretKey        //密钥
    );

    public native static int       nativeShutdown();
    /**
     * Declared with Object, so ViewCreate's Surface is passed as a plain object reference.
     */
    public native static int  		nativeViewCreate(Object surface, int nWidth, int nHeight, float scale, boolean bAsync);
    public native static int   	nativeViewLoadUrl(int nViewId, String url);
    public native static int       nativeViewLoadData(int nViewId, byte[] data, String baseUrl);
    public native static boolean   nativeViewMouseEvent(int nViewId,int nXpos,int nYpos, int nZpos, int nWpos, int nBtnType,boolean bDown);
    public static native boolean   nativeViewTouchEvent(int nViewId, int nXpos,int nYpos, int nTouchPoint,int nTouchPhase);
    public native static int       nativeViewKeyBoardInput(int nViewId, String strInput, boolean bEndInput, boolean bLostFocus, boolean bReplace);
    public static native boolean   nativeViewKeyEvent(int nViewId,int keyCode);
    public native static int   	nativeViewUpdateSize(int nViewId, int nWidth, int nHeight);
    public native static void  	nativeViewUpdateScreenSize(int nViewId, int nScreenWidth, int nScreenHeight);
    public native static void  	nativeViewResume( int nViewId);
    public native static void   	nativeViewPause( int nViewId);
    public native static String    nativeViewSendMessage(int nViewId, String strMsg, int nToViewId);
    public native static int       nativeViewPostMessage(int nViewId,String strMsg, int nToViewId);
    public native static int   	nativeViewClose(int nViewId);
    public native static int   	nativeViewDestroy(int nViewId);

    //Script Start
    public native static int       nativeVMCreate( boolean bAsync, boolean bSupportAttachMode, int nWaitTime);
    public native static int   nativeVMDoFile(int vmId, String strUrl, int nWaitTime);
    public native static int   nativeVMDoBuffer(int vmId,byte[] buffer, String strModuleName, boolean bModule, int nWaitTime);
    public native static int       nativeVMFrameTick(int vmId);
    public native static int       nativeVMPostMessage(int vmId,String pszMessage, int nToVmID);
    public native static int       nativeVMPostMessageSafeThread(int vmId,String pszMessage, int nToVmID, boolean inMainThread);
    public native static String       nativeVMSendMessage(int vmId,String pszMessage, int nToVmID, int nWaitTime);
    public native static String       nativeVMSendMessageSafeThread(int vmId,String pszMessage, int nToVmID, int nWaitTime, boolean inMainThread);
    public native static boolean nativeVMAttachCurrentThread(int vmId);
    public native static boolean nativeVMDetachCurrentThread(int vmId);
    public native static int        nativeVMClose(int vmId, int nWaitTime);
    public native static int        nativeVMDestroy(int vmId, int nWaitTime);
    //Script End

    public native static void      nativeEnableJniLog(boolean bOpenJniLog);
    public native static void      nativeEnableJniLogToJava(boolean bOpenJniLogToJava);
    public native static void      nativeSwitchJniLogGroup(int nLogGroup, boolean beOpen);
    public native static void      nativeSwitchJniLogType(int nLogLevel, boolean beOpen);
    /**
     * Native end of the view external-open reply, called from the callback built in
     * CallJavaViewOnExternalOpen with the engine's open index.
     */
    public native static void		nativeViewExternOpened(int nOpenIndex, int nPxId, int nNewId);
    /**
     * Native end of the VM external-open reply, called from CallJavaVmOnExternalOpen's callback.
     */
    public native static void		nativeVmExternOpened(int nOpenIndex, int nPxId, int nNewId);
    /**
     * Native end of a file load, called from the callback passed to the host in
     * CallJavaMgrStartLoadFile.
     */
    public native static void     nativeFileLoaded(int nLoadIndex, String pszUrl, int nPxId, byte[] data);
    /**
     * Native end of a font registration, called from CallJavaViewResRegisterFont's callback with
     * the registration index and view id.
     */
    public native static void     nativeFontRegister(int nRegFontIndex, int nViewId, boolean beSuccess);

    /**
     * Native hooks taking no arguments, called directly rather than through a wrapper in this
     * class.
     */
    public native static void  nativeThreadInit();
    public native static void  nativeThreadUnInit();
}
