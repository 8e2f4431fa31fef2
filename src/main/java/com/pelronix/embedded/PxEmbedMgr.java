/*
 * Manages one embedded native runtime through static state. Font, library-name and version-tag
 * settings are stored first, then passed together to PxEmbedNative.Startup. StartUp also installs
 * a listener that serves asset files, and on success starts a main-looper tick that drains queued
 * runnables and runs one frame. Start-ups are counted, so only the last ShutDown, made on the
 * thread that called StartUp, tears the runtime down. Other helpers lazily build a meta VM for hot
 * updates, access the clipboard, and post start, shutdown and view creation to the main thread.
 */
package com.pelronix.embedded;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pelronix.embedded.Native.IPxNativeEmbedListener;
import com.pelronix.embedded.Native.IPxNativeFileLoadListener;
import com.pelronix.embedded.Native.PxEmbedNative;
import com.pelronix.embedded.SubView.Canvas.PxCanvasMgr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class PxEmbedMgr {

	/**
	 * Application context set by StartUp and cleared by a successful ShutDown; asset loading and
	 * the clipboard helpers depend on it.
	 */
	private static Context gContext = null;
	/**
	 * Weak reference, so GetActivity returns null once the activity has been collected.
	 */
	private static WeakReference<Activity> gActivity = new WeakReference<>(null);
	private static Handler gTickHandle = null;
	private static Runnable gRunnable = null;
	/**
	 * These font settings only take effect when StartUp passes them to the native Startup call.
	 */
	private static boolean gBeSupportNativeFont = true;
	private static boolean gBeSupportSystemFont = false;
	private static EPxSystemFontLoadType gEmLoadSystemFontType = EPxSystemFontLoadType.EPxSystemFontLoadAll;
	private static boolean gBeLoadSystemInAsync = false;
	private static String gStrSystemFontDefaultFontFamily = "";
	private static int gIntSystemFontDefaultSize = 0;
	private static boolean gBeSystemFontSupportFallBackFont = true;
	private static String gStrLibName = "";
	private static int gDpiRatio = 0;
	/**
	 * Cache directory built by StartUp; null before then.
	 */
	private static String gStrCachePath = null;
	/**
	 * Created by getMetaVM on first use and destroyed by ShutDown before the native shutdown.
	 */
	private static PxVm gPxMetaVm = null;
	/**
	 * StartUp sets this from densityDpi/72 using integer division, so a densityDpi of 480 gives
	 * 6.0.
	 */
	private static float gNumDpiRatio = 1.0f;

	/**
	 * Frame period in milliseconds; StartUp raises values below 10 to 16.
	 */
	private static int gIntervalMS = 20;
	private static Handler gMainTickTimer = null;
	private static Runnable gMainRunnable = null;

	/**
	 * Kept in a static so it stays reachable while the native side holds it; cleared on successful
	 * ShutDown.
	 */
	private static IPxNativeEmbedListener gIPxNativeEmbedListener = null;

	/**
	 * Id of the thread that called StartUp; IsSafeThread compares the current thread with it.
	 */
	private static long gMgrStartTid = 0;
	/**
	 * Number of successful StartUp calls not yet matched by ShutDown.
	 */
	private static int gIntStartUpCount = 0;

	/**
	 * Passed to the native Startup, so a new tag must be set before StartUp.
	 */
	private static int gIntCoreLibVersionTag = 3;
	public static int GetCoreLibVersionTag() { return gIntCoreLibVersionTag; }
	public static void SetCoreLibVersionTag(int nNewTag) { gIntCoreLibVersionTag = nNewTag; }

	private static Object gRunnablesLock = new Object();
	/**
	 * Runnables only run when the main tick calls executeUiRunnables, so nothing queued here runs
	 * until a successful StartUp.
	 */
	private static List<Runnable> gRunnables = new LinkedList<>();
	public static void runOnUiThread(Runnable r) {
		synchronized(gRunnablesLock) {
			PxEmbedMgr.gRunnables.add(r);
		}
	}

	/**
	 * Takes the queued runnables out of the queue, then runs them in insertion order while holding
	 * the lock, skipping nulls. Runnables queued meanwhile run on the next call. It is called from
	 * the main-looper tick just before each frame.
	 */
	public static void executeUiRunnables() {

		synchronized(gRunnablesLock) {
			final List<Runnable> pending = new LinkedList<>(PxEmbedMgr.gRunnables);
			PxEmbedMgr.gRunnables.clear();
			final ListIterator<Runnable> runnableListIterator = pending.listIterator();

			while(runnableListIterator.hasNext()) {
				final Runnable r = runnableListIterator.next();
				if (r != null) {
					r.run();
				}
			}
		}
	}

	/**
	 * Returns false and leaves the setting unchanged once the runtime has started.
	 */
	public static boolean NativeFontAbility(boolean bSupportNativeFont) {
		if (IsStartUp()) {
			PxLog.Error("native font must register before StartUp");
			return false;
		}
		gBeSupportNativeFont = bSupportNativeFont;
		return true;
	}
	public static void SetNativeFontDefaultFontFamily(String strFontFamily) { PxCanvasMgr.Ptr().SetDefaultFontName(strFontFamily); }
	public static String GetNativeFontDefaultFontFamily() { return PxCanvasMgr.Ptr().DefaultFontName(); }

	public static void SetNativeFontDefaultFontSize(int nFontSize) { PxCanvasMgr.Ptr().SetDefaultFontSize(nFontSize); }
	public static int GetNativeFontDefaultFontSize() { return PxCanvasMgr.Ptr().DefaultFontSize(); }

	/**
	 * Keeps the current fallback-font setting.
	 */
	public static boolean SystemFontAbility(boolean bSupportSystemFont, EPxSystemFontLoadType eLoadSystemType, boolean bLoadSystemInAsync) {
		return SystemFontAbility(bSupportSystemFont, eLoadSystemType, bLoadSystemInAsync, gBeSystemFontSupportFallBackFont);
	}
	public static boolean SystemFontAbility(boolean bSupportSystemFont, EPxSystemFontLoadType eLoadSystemType, boolean bLoadSystemInAsync, boolean bSystemFontSupportFallBackFont) {
		if (IsStartUp()) {
			PxLog.Error("system font must register before StartUp");
			return false;
		}
		gBeSupportSystemFont = bSupportSystemFont;
		gEmLoadSystemFontType = eLoadSystemType;
		gBeLoadSystemInAsync = bLoadSystemInAsync;
		gBeSystemFontSupportFallBackFont = bSystemFontSupportFallBackFont;
		return true;
	}
	/**
	 * Stored for the next StartUp, and also pushed to the native side right away if it is already
	 * running.
	 */
	public static void SetSystemFontDefaultFontFamily(String strFontFamily) {
		gStrSystemFontDefaultFontFamily = strFontFamily;
		if (IsStartUp()) {
			PxEmbedNative.nativeSetInnerDefaultFont(strFontFamily);
		}
	}
	public static String GetSystemFontDefaultFontFamily() { return gStrSystemFontDefaultFontFamily; }

	public static void SetSystemFontDefaultFontSize(int nFontSize) {
		gIntSystemFontDefaultSize = nFontSize;
		if (IsStartUp()) {
			PxEmbedNative.nativeSetInnerDefaultFontSize(gIntSystemFontDefaultSize);
		}
	}
	public static int GetSystemFontDefaultFontSize() { return gIntSystemFontDefaultSize; }

	public static void SetLibName(String strLibName) { gStrLibName = strLibName; }
	public static String GetLibName() { return gStrLibName; }

	/**
	 * Logs a warning and delegates to the three-argument overload.
	 */
	public static int StartUp(final Activity activity, int nInterval){
		PxLog.Warn("This function has been deprecated. Use int StartUp(@NonNull Activity activity, int nInterval, String strSecretKey) instead.");
		return StartUp(activity, nInterval, "");
	}

	public static synchronized int StartUp(final Activity activity, int nInterval, String strSecretKey) {
		// A repeated call only increments the count and returns 0 without touching the running
		// runtime.
		if (IsStartUp()) {
			++gIntStartUpCount;
			PxLog.Warn("PxEmbedMgr StartUp gIntStartUpCount:"+gIntStartUpCount);
			return 0;
		}
		gMgrStartTid = Thread.currentThread().getId();

		// This listener is created before gContext is set, and it returns false while gContext is
		// null.
		gIPxNativeEmbedListener = new IPxNativeEmbedListener() {
			// Only local asset paths are served; http urls and overlong paths are rejected.
			@Override
			public boolean StartLoadFile(final int nLoadIndex, String pszUrl, final int nPxId, final IPxNativeFileLoadListener loaderListener) throws IOException {
				boolean bRet = false;

				if (gContext != null) {
					InputStream inputStream = null;
					try {
						if (!pszUrl.startsWith("http")) {
							final int n_max_len = 2048;
							if (pszUrl.length() <= n_max_len) {
								final String strAssetPrefix = "asset://";
								if (pszUrl.startsWith(strAssetPrefix)) {
									pszUrl = pszUrl.substring(strAssetPrefix.length());
								}
								AssetManager assetManager = gContext.getAssets();
								inputStream = assetManager.open(pszUrl);
								if (inputStream != null) {
									// available() is taken as the asset size, so an empty asset is
									// never delivered and the method returns false.
									int len = inputStream.available();
									if (len > 0) {
										byte[] buffer = new byte[len];
										int off = 0;
										int n;
										// Reads until len bytes arrive or read returns 0 or -1.
										while (off < len && (n = inputStream.read(buffer, off, len - off)) > 0) {
											off += n;
										}
										// Trims the buffer when fewer bytes arrived than
										// available() reported.
										if (off < len) {
											buffer = Arrays.copyOf(buffer, off);
										}
										loaderListener.OnLoadedCall(nLoadIndex, pszUrl, nPxId, buffer);
										bRet = true;
									}
								}
							}
						}
					}catch (Exception e) {
					}finally {
						if (inputStream != null) {
							inputStream.close();
							inputStream = null;
						}
					}
				}
				// Any exception in the try block is swallowed, and the result stays false unless
				// OnLoadedCall returned normally.
				return bRet;
			}

			@Override
			public boolean StopLoadFile(int nLoadIndex, String pszUrl, int nPxId) throws IOException {
				return false;
			}

			@Override
			public boolean OnJniLog(EPxLogGroupType emLogGroup, EPxLogLevelType emLogLevel, String strLog) throws IOException {
				return PxLog.OutPutLog(emLogGroup, emLogLevel, strLog);
			}
		};

		gStrCachePath = PxUtil.getCachePath(activity) + "/pelronix";
		File file = new File(gStrCachePath);
		if (!file.exists()) {
			file.mkdir();
		}

		Resources resources = activity.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();

		int nScreenW = dm.widthPixels;
		int nScreenH = dm.heightPixels;

		gNumDpiRatio = dm.densityDpi/72;
		gContext = activity.getApplicationContext();
		gActivity = new WeakReference<>(activity);


		// The enum's ordinal is sent to native code, so reordering EPxSystemFontLoadType changes
		// the value native code receives.
		int nLoadSystemFontType = gEmLoadSystemFontType.ordinal();

		int nRet = PxEmbedNative.Startup(gContext, gIPxNativeEmbedListener, gStrCachePath, gIntCoreLibVersionTag, nScreenW, nScreenH,
				gBeSupportNativeFont, GetNativeFontDefaultFontFamily(), GetNativeFontDefaultFontSize(),
				gBeSupportSystemFont, nLoadSystemFontType, gBeLoadSystemInAsync, gStrSystemFontDefaultFontFamily,
				gIntSystemFontDefaultSize, gBeSystemFontSupportFallBackFont, gStrLibName, strSecretKey);
		if (nRet == 0) {
			// The count restarts at 1 only after the native Startup succeeds.
			gIntStartUpCount = 1;
			PxCanvasMgr.Ptr();
			gMainTickTimer = new Handler(Looper.getMainLooper());
			gMainRunnable = new Runnable() {
				@Override
				public void run() {
					PxEmbedMgr.executeUiRunnables();
					MainUIFrameTick();
				}
			};
			// For example, 5 becomes 16, while 10 is kept.
			if (nInterval < 10) {
				nInterval = 16;
			}
			gIntervalMS = nInterval;
			// Posts the first tick right away; MainUIFrameTick schedules each later one.
			gMainTickTimer.post(gMainRunnable);
			// When StartUp runs off the main thread, the caller must also call FrameTick from that
			// thread.
			if (!PxEmbedNative.IsInMainThread()) {
				PxLog.Warn("PxEmbedMgr StartUp not in main UI thread, need custom to call FrameTick");
			}
		} else {
			PxLog.Warn("PxEmbedMgr StartUp error Code: "+nRet);
		}
		return nRet;
	}

	/**
	 * Runs a frame only when called from the StartUp thread, when that thread is not the main
	 * thread, and while the runtime is started.
	 */
	public static void FrameTick() {
		if (IsSafeThread() && !PxEmbedNative.IsInMainThread()) {
			if (IsStartUp()) {
				PxEmbedNative.MainFrameTick();
			}
		}
	}

	public static boolean IsSafeThread() {
		return (gMgrStartTid == Thread.currentThread().getId());
	}

	public static float GetDPIRatio() {
		return gNumDpiRatio;
	}

	public static boolean IsStartUp() {
		return (PxEmbedNative.IsStartUp());
	}

	/**
	 * Returns an empty string when the runtime has not started.
	 */
	public static String Version() {
		String strVersion = "";
		if (IsStartUp()) {
			strVersion = PxEmbedNative.Version();
		} else {
			PxLog.Warn("PxEmbedMgr Get Version error not startup");
		}
		return strVersion;
	}

	/**
	 * These lifecycle hooks only query IsStartUp and discard the result.
	 */
	public static void OnStarted(Activity activity) {
		IsStartUp();
	}

	public static void OnResumed(Activity activity) {
		IsStartUp();
	}

	public static void OnPaused(Activity activity) {
		IsStartUp();
	}

	public static void OnStopped(Activity activity) {
		IsStartUp();
	}

	public static String GetCachePath() {
		return gStrCachePath;
	}

	/**
	 * Tries both registries. It returns 0 if both succeed, 1 if only PxCanvasMgr succeeds, 2 if
	 * only the native call succeeds, and -2 if neither does.
	 */
	public static int AddFontByBuffer(String strFontName, byte[] fontBuffer) {

		int nRet = 0;
		boolean bNativeRet = PxCanvasMgr.Ptr().AddFontByBuffer(strFontName, fontBuffer);
		boolean bSystemRet = PxEmbedNative.AddInnerFontByBuffer(strFontName, fontBuffer) == 0;
		if (bNativeRet && bSystemRet) {
			nRet = 0;
		} else if (bNativeRet) {
			nRet = 1;
		} else if (bSystemRet) {
			nRet = 2;
		} else {
			nRet = -2;
		}
		return nRet;
	}

	/**
	 * Same result codes as AddFontByBuffer; beAssets is passed only to the native call.
	 */
	public static int AddFontByPath(String strFontName, String fontPath, boolean beAssets) {
		int nRet = 0;
		boolean bNativeRet = PxCanvasMgr.Ptr().AddFontByPath(strFontName, fontPath);
		boolean bSystemRet = PxEmbedNative.AddInnerFontByPath(strFontName, fontPath, beAssets) == 0;
		if (bNativeRet && bSystemRet) {
			nRet = 0;
		} else if (bNativeRet) {
			nRet = 1;
		} else if (bSystemRet) {
			nRet = 2;
		} else {
			nRet = -2;
		}
		return nRet;
	}

	/**
	 * Returns -3 if not started, 1 while other start-ups remain, -2 on the wrong thread, and
	 * otherwise the native Shutdown result.
	 */
	public static synchronized int ShutDown() {
		if (!IsStartUp()) {
			PxLog.Warn("PxEmbedMgr ShutDown error not startup !!!!!!!!!!!!!!!!!!!!");
			return -3;
		}
		// For example, after two StartUp calls the first ShutDown returns 1 and the second one
		// really shuts down.
		if (gIntStartUpCount > 1) {
			--gIntStartUpCount;
			PxLog.Warn("PxEmbedMgr ShutDown gIntStartUpCount:"+gIntStartUpCount);
			return 1;
		}
		if (!IsSafeThread()) {
			PxLog.Error("PxEmbedMgr ShutDown must call same as StartUp thread");
			return -2;
		}
		if (gPxMetaVm != null) {
			gPxMetaVm.Destroy(-1);
			gPxMetaVm = null;
		}
		// If this fails, the tick, context and listener are left in place, and the runtime still
		// counts as started if the native state says so.
		int nRet = PxEmbedNative.Shutdown();
		if (nRet == 0) {
			if (gMainTickTimer != null) {
				// Removes the pending tick before dropping the handler, so no further frame runs.
				gMainTickTimer.removeCallbacks(gMainRunnable);
				gMainRunnable = null;
				gMainTickTimer = null;
			}
			PxCanvasMgr.Destroy();
			PxInputSystem.UnInit();
			gIPxNativeEmbedListener = null;
			gActivity = new WeakReference<>(null);
			gContext = null;
		} else {
			PxLog.Error("PxEmbedMgr ShutDown PxEmbedNative.Shutdown error ret:"+nRet);
		}
		return nRet;
	}

	public static Context GetMainContext() {
		return gContext;
	}

	public static Activity GetActivity() {
		return gActivity.get();
	}

	/**
	 * Replacing the activity also uninitializes PxInputSystem.
	 */
	public static void SetActivity(Activity activity) {
		gActivity = new WeakReference<>(activity);
		PxInputSystem.UnInit();
	}

	public static void SetEnableKeyboardOverlay(boolean bEnableKeyboardOverlay) {
		PxInputSystem.SetKeyboardType(bEnableKeyboardOverlay ? PxKeyboardType.Cover : PxKeyboardType.NoCover);
	}

	public static boolean BeEnableKeyboardOverlay() {
		return PxInputSystem.GetKeyboardType() == PxKeyboardType.Cover;
	}

    // Runs one frame and reschedules itself so that frames start every gIntervalMS.
    private static void MainUIFrameTick() {
        if (IsStartUp()) {
            long startTime = System.currentTimeMillis();

            // The StartUp thread runs MainFrameTick; any other thread, such as the main looper
            // when StartUp ran elsewhere, runs MainUIFrameTick.
            if (IsSafeThread()) {
                PxEmbedNative.MainFrameTick();
            } else {
                PxEmbedNative.MainUIFrameTick();
            }

            long endTime = System.currentTimeMillis();
            // With a 20 ms interval, a 7 ms frame schedules the next one after 13 ms, and a 25 ms
            // frame schedules it immediately.
            long duration = endTime - startTime;
            // Once IsStartUp turns false the tick is no longer rescheduled, so the loop ends.
            if (gMainTickTimer != null) {
                gMainTickTimer.postDelayed(gMainRunnable, Math.max(0, PxEmbedMgr.gIntervalMS - duration));
            }
        }
    }

	/**
	 * The listener is used only when the VM is created. If the "ready" message, sent with a 5000
	 * ms wait, does not return "ok", the VM is destroyed and null is returned, so the next call
	 * tries again.
	 */
	public static PxVm getMetaVM(final IPxVmListener iPxVmListener) {
		if (gPxMetaVm == null) {
			gPxMetaVm = new PxVm();

			gPxMetaVm.SetPxVmListener(iPxVmListener);
			gPxMetaVm.Init(true, -1);
			gPxMetaVm.DoFile("asset://metaJs/applet_loader_entrance", -1);

			String strVmRet = gPxMetaVm.SendMessage("ready", gPxMetaVm.VmId(), 5000);
			if (!strVmRet.equals("ok")) {
				gPxMetaVm.Destroy(-1);
				gPxMetaVm = null;
				PxLog.Error("PxEmbedMgr getMetaVM Create MetaVM failed "+strVmRet);
			}
		}
		return gPxMetaVm;
	}

	/**
	 * Returns null if the runtime has not started or the meta VM cannot be created; otherwise
	 * returns the VM's reply to loadArgJson within waitTime.
	 */
	public static String HotUpdate(String loadArgJson, int waitTime) {
		String strRet = null;
		if (IsStartUp()) {
			PxVm pxVm = getMetaVM(null);
			if (pxVm != null)
				strRet = gPxMetaVm.SendMessage(loadArgJson, gPxMetaVm.VmId(), waitTime);
		} else {
			PxLog.Error("PxEmbedMgr HotUpdate not startup!!!");
		}
		return strRet;
	}

	/**
	 * Needs the context set by StartUp. Returns an empty string when there is no clip, no item, or
	 * no text in the first item.
	 */
	public static String GetClipboard() {
		ClipboardManager mgr = (ClipboardManager) GetMainContext()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		if (mgr != null && mgr.hasPrimaryClip() && mgr.getPrimaryClip().getItemCount() > 0) {
			CharSequence s = mgr.getPrimaryClip().getItemAt(0).getText();
			return s != null ? s.toString() : "";
		} else {
			return "";
		}
	}

	/**
	 * Replaces the primary clip with an unlabeled plain-text clip.
	 */
	public static void SetClipboard(String text) {
		ClipboardManager mgr = (ClipboardManager) GetMainContext()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		if (mgr != null)
		{
			mgr.setPrimaryClip(ClipData.newPlainText(null, text));
		}
	}

	public static void ThreadInit() {
		if (IsStartUp()) {
			PxEmbedNative.nativeThreadInit();
		} else {
			PxLog.Error("PxEmbedMgr ThreadInit not startup!!!");
		}
	}

	public static void ThreadUnInit() {
		if (IsStartUp()) {
			PxEmbedNative.nativeThreadUnInit();
		} else {
			PxLog.Error("PxEmbedMgr ThreadUnInit not startup!!!");
		}
	}

	/**
	 * Holds at most one view created by MainThreadCreatePxViewToMainUI.
	 */
	static PxView gPxEmbedView = null;
	/**
	 * Returns before the posted start-up runs; StartUp is followed by ThreadInit on the main
	 * thread.
	 */
	public static void MainThreadStartUp(final Activity activity, final int nInterval) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				PxEmbedMgr.StartUp(activity, nInterval);
				PxEmbedMgr.ThreadInit();
			}
		});
	}

	/**
	 * Reverses MainThreadStartUp on the main thread, with ThreadUnInit running before ShutDown.
	 */
	public static void MainThreadShutDown() {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				PxEmbedMgr.ThreadUnInit();
				PxEmbedMgr.ShutDown();
			}
		});
	}

	public static void MainThreadCreatePxViewToMainUI(final Activity activity, final int nX, final int nY, final int nW, final int nH, final boolean bNativeView, final boolean bCoreAsync, final String strUrl) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Does nothing if the runtime has not started by the time the post runs.
				if (!PxEmbedMgr.IsStartUp()) { return; }
				FrameLayout mainView = (FrameLayout) activity.findViewById(android.R.id.content);
				// Removes any earlier view, so only one exists at a time.
				if (gPxEmbedView != null) {
					mainView.removeView(gPxEmbedView);
					gPxEmbedView = null;
				}
				gPxEmbedView = new PxView(activity);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nW, nH);
				// Margins place the view's top-left corner at nX, nY inside the content frame.
				params.setMargins(nX, nY, 0, 0);
				gPxEmbedView.setLayoutParams(params);
				gPxEmbedView.InitPxView(bNativeView, bCoreAsync);
				mainView.addView(gPxEmbedView);
				// The URL loads only after the view is initialized and attached.
				gPxEmbedView.LoadUrl(strUrl);
			}
		});
	}

	public static void MainThreadDeletePxViewToMainUI(final Activity activity) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Does nothing if no view was created.
				if (gPxEmbedView != null) {
					FrameLayout mainView = (FrameLayout) activity.findViewById(android.R.id.content);
					mainView.removeView(gPxEmbedView);
					gPxEmbedView = null;
				}
			}
		});
	}

}
