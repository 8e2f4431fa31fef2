/*
 * Implements the performance-monitoring module. initContext sets up the cloud-control strategy,
 * networking, native monitoring and lifecycle listeners. The game then drives a scene lifecycle
 * (markLevelLoad, markLevelLoadCompleted, markLevelFin, pause and continue) and nested tags, and
 * each step is sent to GPMNativeHelper.levelControl under the current scene index. Scene, tag and
 * event calls first pass validCheck, so nothing is recorded until initContext succeeds. A static
 * semaphore makes the startUpFinish thread wait until initContext succeeds before it reports
 * startup time.
 */
package com.tencent.gcloud.gpm.apm;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.tencent.gcloud.gpm.apm.app.AppFrameRate;
import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.matrix.backtrace.Backtrace;
import com.tencent.gcloud.gpm.portal.SessionState;
import com.tencent.gcloud.gpm.qcc.QccAgent;
import com.tencent.gcloud.gpm.receiver.ReceiverMgr;
import com.tencent.gcloud.gpm.reporter.RequestCosImp;
import com.tencent.gcloud.gpm.reporter.RequestImp;
import com.tencent.gcloud.gpm.reporter.TDMReportExecStatusHelper;
import com.tencent.gcloud.gpm.service.ServiceAgent;
import com.tencent.gcloud.gpm.stepevent.StepEventPortal;
import com.tencent.gcloud.gpm.template.CCStrategyTemplate;
import com.tencent.gcloud.gpm.template.GPMModuleTemplate;
import com.tencent.gcloud.gpm.utils.ActivityHelper;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.FileUtil;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.WeSightConnection;
import com.tencent.gcloud.gpm.wifi.WifiScanner;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class ApmModule extends GPMModuleTemplate {
    /**
     * Elapsed-realtime stamp taken by the first startUpFinish call; 0 means not yet recorded, and
     * any non-zero value makes later calls return at once.
     */
    private static long         mStartUpTIme       = 0;                          // 拉起时间
    /**
     * Starts with zero permits, so the startup-time thread blocks in acquire until initContext
     * reaches its release on the success path.
     */
    private static Semaphore    mInitSem           = new Semaphore(0);           // 用于控制同步
    /**
     * Written by initContext before the semaphore release and read by the startup thread after
     * acquire, so the write is visible to that thread.
     */
    private static boolean      sIsFirstLaunch     = false;                      // 是否是升级后首次启动
    private              String mOpenId             = null;                       // 关联账号信息
    private              APMCCStrategy   mAPMCCStrategy     = null;                       // CC 策略
    /**
     * Scene index counter: each markLevelLoad copies the current value into sBackwardStartIdx and
     * then advances it, so the first scene gets 30000 and the next 30001.
     */
    private              int     sForwardStartIdx   = 30000;
    /**
     * Index of the active scene, passed as the first argument of every levelControl call until the
     * next markLevelLoad.
     */
    private              int     sBackwardStartIdx  = 30000;
    private              String  mCurrentSceneName  = null;
    /**
     * Set by markLevelLoadCompleted and cleared by markLevelFin and markLevelLoad; it blocks a
     * second completion for the same scene.
     */
    private              boolean mIsLevelLoaded     = false;
    /**
     * Together with a null mCurrentSceneName this marks the state between scenes; reset to false
     * on each new load.
     */
    private              boolean mIsLevelFin        = false;
    /**
     * Stored by setQulaity and sent to native only at the next markLevelLoad.
     */
    private              int     mFusionQuality     = 0;                          // 融合效果等级
    private              QccAgent mQccAgent          = null;
    /**
     * Makes the GPU info lookup in markLevelLoad run only once per module instance.
     */
    private              boolean mIsGpuInfoNativeSet = false;

    /**
     * Open beginTag names, at most 8; emptied at the start of every markLevelLoad that passes
     * validCheck.
     */
    private Stack<String> mTagStack = new Stack<String>(); // beginTag/endTag标记位
    private Routine           mRoutine         = null; // GC帧率监听等
    private ReceiverMgr       mReceiverMgr     = null;
    private TrimMemMgr        mTrimMemMgr      = null;
    private StepEventPortal   mStepPortal      = null; // 用于处理stepEvent

    /**
     * True only after initContext has passed every device and strategy check; validCheck,
     * TraceRoute and enablePostEventFunc refuse to work until then.
     */
    private boolean mApmModelInit       = false; // APM MODULE 初始化成功标志
    /**
     * Set on the first initContext call whatever its outcome, so every later call returns -1.
     */
    private boolean mApmModelDuplicateInit = false; // APM MODULE 是否重复init
    /**
     * Set only when buglyShare writes its value; when the stored value already matches, it stays
     * false and the check repeats on the next call.
     */
    private boolean mBuglySet           = false; // bugly sdk 版本信息

    /**
     * Server time and the local clock at the moment of sync, both in seconds.
     */
    private long mSyncServerTime = 0; // 同步服务器时间用的
    private long mSyncLocalTime  = 0;

    private ServiceAgent mServiceAgent = new ServiceAgent();

    /**
     * Millisecond stamp taken at markLevelLoad; markLevelLoadCompleted subtracts it to get
     * mSceneLoadTime.
     */
    private long mSceneLoadTimestamp = 0;
    private int mSceneLoadTime = 0;
    private WifiScanner        mWifiScanner     = null; // wifi managers
    private VirtualDisplayListener mDisplayListener = null; // virtual display listener
    /**
     * Stays empty until GetCSDeviceId gets a non-empty id; after that the lookup is skipped.
     */
    private String mCrashSightDeviceId = "";        //csDeviceId

    /**
     * Wall-clock milliseconds at init, reset whenever the 30-hour reconnect in markLevelLoad
     * fires.
     */
    private long   mInitTimeInMills = 0;            // 初始化的时间

    private AppFrameRate mAppFrameRate = null;
    /**
     * True between markLevelPause and markLevelContinue; completion and tag calls are refused
     * while it is set.
     */
    private boolean      mScenePause   = false;     // 场景暂停的标记位
    private ScreenBrightnessMgr mScreenBrightnessMgr = null;
    private CellularMgr mCellularMgr = null;        // 蜂窝网络信号强度的监测

    public ApmModule(String moduleName, String appid, CCStrategyTemplate qcc, TDMReportExecStatusHelper dtReporter, SessionState sessionState, DeviceInfoHelper deviceInfoHelper){
        super(moduleName, appid, qcc, dtReporter, sessionState,deviceInfoHelper);
    }

    /**
     * openFileOutput in private mode creates the file or truncates it to empty, and it is closed
     * at once. The data subfolder is then made under the files dir. Errors are only printed.
     */
    private void preCreateFile() {
        FileOutputStream fis = null;

        try {
            fis = mContext.openFileOutput("tri_init", Context.MODE_PRIVATE);
        } catch (FileNotFoundException ignore) {
            ignore.printStackTrace();
        } finally {
            try {
                // The null check is needed because openFileOutput may have thrown before fis was
                // assigned.
                if (fis != null)
                    fis.close();
            } catch (IOException ignore) {
                ignore.printStackTrace();
            }
        }

        FileUtil.CreateFolder(mContext.getFilesDir(), "perfsight");
    }

    /**
     * Only logs the newest exit record. It returns early when the feature is off, or when SDK_INT
     * is below 30, since getHistoricalProcessExitReasons exists only from API 30.
     */
    private void PostExitReason() {
        if (! mAPMCCStrategy.isFeatureEnabled("FEATURE_EXIT_INFO")) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 30) {
            // Any exception in the lookup is swallowed, so initContext still reaches its success
            // return.
            try {
                ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (am == null)
                    return;
                // pid 0 matches any process of the package and maxNum 1 limits the result to the
                // newest record, so only a list of exactly one entry is read.
                List<ApplicationExitInfo> exitInfos = am.getHistoricalProcessExitReasons(mDeviceInfoHelper.mBundleId, 0, 1);
                if (exitInfos != null) {
                    if (exitInfos.size() == 1) {
                        ApplicationExitInfo exitInfo = exitInfos.get(0);
                        if (exitInfo != null) {
                            int reason = exitInfo.getReason();
                            int status = exitInfo.getStatus();
                            // PSS and RSS come back as long kilobyte values and are narrowed to
                            // int for the log line.
                            int pss_kb = (int)(exitInfo.getPss());
                            int rss_kb = (int)(exitInfo.getRss());
                            long tsp   = exitInfo.getTimestamp();
                            GPMLogger.d("ExitReason " + reason + " " + status + " " + pss_kb + " " + rss_kb + " " + tsp);
                        }
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Gate for scene, tag and event calls. It checks, in this order, that the strategy is present,
     * init succeeded, the tagName feature is enabled and the local switch is on. It logs the first
     * check that fails and returns false.
     */
    private boolean validCheck(String funcName, String tagName) {
        if (mAPMCCStrategy == null) {
            GPMLogger.e("funcname: " + funcName + " cc is null");
            return false;
        }

        if (!mApmModelInit) {
            GPMLogger.e("APM module inited failed");
            return false;
        }

        if (!mAPMCCStrategy.isFeatureEnabled(tagName)) {
            GPMLogger.v("funcname: " + funcName + " disabled by qcc");
            return false;
        }

        if (! ApmLocalStrategy.getInstance().IsPerfSightEnable()) {
            GPMLogger.w("APM module stop");
            return false;
        }

        return true;
    }

    @Override
    public void enablePostEventFunc() {
        // Needs a successful init but skips validCheck's feature flag and local switch.
        if (!mApmModelInit) {
            GPMLogger.e("APM module inited failed");
            return;
        }

        if (mAPMCCStrategy == null)
            return;

        mAPMCCStrategy.enableApmStepEvent();
    }

    /**
     * postDyeingEvent接口的实现
     **/
    @Override
    public void postDyeingEvent(int key, String param) {
        if (!validCheck("postDyeingEvent", "POST_EVENT"))
            return;

        // Blank or literal NA params become null before reaching native; for example "  " and "NA"
        // both turn into null, while null stays null.
        if (param != null && (param.trim().length() == 0 || "NA".equals(param))) {
            param = null;
        }

        GPMNativeHelper.postEvent(key, param);
    }

    /**
     * BUGLY数据结构优化
     **/
    private void buglyShare() {
        // Stores a fixed string under a fixed key in a separate preferences file unless it is
        // already there; mContext must be set first.
        if (mContext == null)
            return;

        if (mBuglySet)
            return;

        @SuppressWarnings("static-access")
        SharedPreferences buglysettings = mContext.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
        if (buglysettings == null)
            return;

        String val = buglysettings.getString("b563002ef4", "N/A");
        // The N/A default sends a missing key into the write; the whole condition is true whenever
        // the stored value differs from the fixed string.
        if (val == null || val.equals("N/A") || !val.equals("8.3.9.2.3.3")) {
            SharedPreferences.Editor editor = buglysettings.edit();
            editor.putString("b563002ef4", "8.3.9.2.3.3");
            // commit writes synchronously, so the value is stored before initContext goes on.
            editor.commit();
            mBuglySet = true;
        }
    }

    /**
     * 初始化时，检查本地缓存是否保存了olderId
     **/
    private void initCachedOpenId() {
        // An id set before init is persisted so a later launch can reuse it.
        if (mOpenId != null) {
            SharedPreferences localSettings = mContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (localSettings != null) {
                SharedPreferences.Editor editor = localSettings.edit();
                if (editor != null) {
                    editor.putString("apm_user_name", mOpenId);
                    editor.commit();
                }
            }
        }

        // initContext时，再检查一次
        if (mOpenId == null) {
            @SuppressWarnings("static-access")
            SharedPreferences localSettings = mContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (localSettings != null) {
                // Falls back to the id saved by an earlier setOpenId, or to the default APM_HN
                // when none was saved, so mOpenId is non-null here whenever preferences load.
                String lastLoginName = localSettings.getString("apm_user_name", "APM_HN");
                GPMLogger.d("retrive last login name : " + lastLoginName);
                mOpenId = lastLoginName;

                if (mOpenId != null)
                    GPMNativeHelper.setOpenId(mOpenId);
            }
        }
    }

    @Override
    public void syncServerTime(long serverTime) {
        // in second
        mSyncServerTime = serverTime;
        // Local time is converted from milliseconds to seconds to match serverTime; for example
        // 12,345,678 ms becomes 12,345.
        mSyncLocalTime = System.currentTimeMillis()/1000;
        GPMNativeHelper.syncServerTime(mSyncServerTime, mSyncLocalTime, 1);
    }

    /**
     * Networking is wanted only when the strategy exists and FEATURE_NETWORKING_MIN is on; it is
     * used at init and for the 30-hour reconnect.
     */
    private boolean NeedNetworking() {
        if (mAPMCCStrategy == null)
            return false;
        return mAPMCCStrategy.isFeatureEnabled("FEATURE_NETWORKING_MIN");
    }


    @Override
    public int initContext(String gameId, String engineVersion, boolean debugMode) {
        // Any second call returns -1 at once. The flag is set before the checks below, so a first
        // call that ended with 10003 still blocks retries.
        if (mApmModelDuplicateInit) {
            return -1;
        }
        buglyShare();
        mApmModelDuplicateInit = true;

        // The agent is made before any strategy check, but the checkDCLS methods still need
        // validCheck to pass before they reach it.
        if (mQccAgent == null) {
            mQccAgent = new QccAgent(mContext, gameId, mDeviceInfoHelper);
        }

        // The template is taken as APMCCStrategy only when it is one; every later feature lookup
        // in this method goes through mAPMCCStrategy.
        if (mCCStrategyTemplate instanceof APMCCStrategy)
            mAPMCCStrategy = (APMCCStrategy) mCCStrategyTemplate;

        if (debugMode) {
            enableDebugMode();
        }

        // check openId cache, to try use last login name saved
        initCachedOpenId();

        // Receives the open id resolved just above, so initCachedOpenId must run before this call.
        RequestImp.initOnce(mContext, mAppId, mOpenId, mDeviceInfoHelper);
        RequestCosImp.initOnce(mContext);

        if (NeedNetworking()) {
            // Network setup runs on its own thread so init does not wait for it; failures are only
            // logged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        GPMLogger.w("PerfSight Init Networking");
                        RequestImp.reportNetWorkByPerfSight(true);
                    } catch (Exception e) {
                        GPMLogger.e("get server info failed: " + e.getMessage());
                    }
                }
            }).start();
        }

        preCreateFile();

        // PerfSight OpenGL Module Initialize
        EngineMetaInfoHandler.GpuInfo info = EngineMetaInfoHandler.getGpuInfo(mContext, true);
        // GPU info is read here with true and again with false on the first markLevelLoad; a
        // native error is logged and init goes on.
        try {
            GPMNativeHelper.nativeSetGfxInfo(info.getVendor(), info.getRender(), info.getVersion());
        } catch (Exception ignore) {
            GPMLogger.e("NativeSetGfxInfo Error");
        }

        // 设备级限制
        if (DeviceInfoHelper.isArch86() && !mAPMCCStrategy.isFeatureEnabled("X86_OPEN_COLLECT")) {
            GPMLogger.e("x86 collection disabled by cc");
            // On x86 devices collection stops here with 10003 unless the strategy opts in. The
            // module stays uninitialised, so validCheck refuses later calls.
            return 10003;
        }

        // Fetched before the startup packet is built so the packet can carry the id when it is
        // already known.
        GetCSDeviceId();

        // 发送Boot消息
        if (mAPMCCStrategy.isFeatureEnabled("LAUNCH_MSG")) {
            // The startup packet is sent on a named thread before the module and INIT checks
            // below, so it goes out even if those checks then fail.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // A fresh random int goes into each startup packet.
                        Random mRandomGen = new Random();
                        GPMNativeHelper.packetAndSendByTDM(
                                "apm_startup",
                                0,0,0,
                                "NA",
                                NetworkUtil.getNetworkState(mContext).getLeft(),
                                System.currentTimeMillis(),
                                0, mRandomGen.nextInt(),
                                mSessionState.getSessionId(),
                                mCrashSightDeviceId,
                                mSessionState.getUniversalSessionId(),
                                "NA"
                        );
                    } catch (Exception e) {
                        GPMLogger.e("SendbootMsg error: " + e.getMessage());
                    }
                }
            };

            Thread bootThread = new Thread(runnable);
            bootThread.setName("APM-startupThread");
            bootThread.start();
        }

        // Two strategy gates, module then INIT. If either fails, the method returns 10003 after
        // networking and the startup packet have already been started.
        if (!mAPMCCStrategy.checkModuleEnabled()) {
            GPMLogger.e("disabled by CC Strategy, init failed");
            return 10003;
        }

        if (!mAPMCCStrategy.isFeatureEnabled("INIT")) {
            GPMLogger.e("init disabled by CC strategy, init failed");
            return 10003;
        }

        GPMLogger.v("APM SDK VERSION: 839");

        // 清理文件
        FileUtil.cleanSpace(mContext);
        // 记录初始化时间
        mInitTimeInMills = System.currentTimeMillis();

        // 注册广播接收器
        if (mReceiverMgr == null) {
            // Each helper gets the same strategy instance, so its feature lookups agree with this
            // module's.
            mReceiverMgr = new ReceiverMgr();
            mReceiverMgr.registerStatusReceiver(mContext);
        }

        // 启动帧率监控
        if (mRoutine == null) {
            mRoutine = new Routine(mContext, mAPMCCStrategy, mDeviceInfoHelper.mBrand);
        }

        // 注册trim memory监听
        if (mTrimMemMgr == null) {
            mTrimMemMgr = new TrimMemMgr(mContext, mAPMCCStrategy);
        }

        // 扫描wifi信息
        if (mWifiScanner == null) {
            mWifiScanner = new WifiScanner(mContext, mAPMCCStrategy);
        }

        // 监听virtual display信息
        if (mDisplayListener == null) {
            mDisplayListener = new VirtualDisplayListener(mContext, mAPMCCStrategy);
        }

        // 监听蜂窝基站信息
        if (mCellularMgr == null) {
            mCellularMgr = new CellularMgr(mContext, mAPMCCStrategy);
        }

        // The current activity name is sent now and again at every markLevelLoad.
        String gameActivityName = ActivityHelper.getCurrentActivityName();
        GPMNativeHelper.setGameActivity(gameActivityName);

        // 注册activity 监听
        List<ActivityStatusChangedInterface> notificationList = new ArrayList<ActivityStatusChangedInterface>();
        // All helpers go into one list so a single lifecycle registration notifies each of
        // activity status changes; the brightness manager joins only when its feature is on.
        notificationList.add(mRoutine);
        notificationList.add(mReceiverMgr);
        notificationList.add(mTrimMemMgr);
        notificationList.add(mWifiScanner);
        notificationList.add(mDisplayListener);
        notificationList.add(mCellularMgr);

        // 启动屏幕亮度监听
        if (mAPMCCStrategy.isFeatureEnabled("FEATURE_SCREEN_BRIGHTNESS")) {
            mScreenBrightnessMgr = new ScreenBrightnessMgr(mContext);
            notificationList.add(mScreenBrightnessMgr);
        }

        LifeCycleMgr.registerLifeCycle(mContext, notificationList);

        mRoutine.start();

        // 启动native中的监控项
        GPMNativeHelper.startNativeMonitoring();

        // init native backtrace
        if (mAPMCCStrategy.isFeatureEnabled("TRACE_THREAD")) {
            try {
                GPMLogger.i("init with backtrace");
                System.loadLibrary("ApmBacktrace");
                // Mode defaults to Fp and takes the strategy's index only when it lies within the
                // enum; for example -1, or a value at or beyond values().length, keeps Fp.
                Backtrace.Mode mode = Backtrace.Mode.Fp;
                int mode_len = Backtrace.Mode.values().length;
                if ((mAPMCCStrategy.getJstMode() < mode_len) && (mAPMCCStrategy.getJstMode() >= 0)) {
                    mode = Backtrace.Mode.values()[mAPMCCStrategy.getJstMode()];
                }
                Backtrace.instance().configure(mContext.getApplicationContext())
                        .setBacktraceMode(mode)
                        .commit();
            } catch (Throwable ignore) {
                // Throwable is caught, so a library that fails to load or a configure error still
                // leaves init successful.
                GPMLogger.i("failed to find backtrace lib");
            }
        }

        // 启动成功，初始化完成
        GPMLogger.i("PerfSight INIT SUCCESSED");
        // From here on validCheck can pass; everything above is setup that must finish first.
        mApmModelInit = true;

        // Computed before the release below so the waiting startup thread reads the final value.
        sIsFirstLaunch = checkFirstLaunch();

        // Gives the single permit that unblocks the startUpFinish thread; it is reached only on
        // this success path.
        mInitSem.release();

        mServiceAgent.init(mContext, mAPMCCStrategy);

        // 监测ExitReason
        PostExitReason();

        // 0 means success. The other results are -1 for a repeated call and 10003 for a device or
        // strategy refusal.
        return 0;
    }

    /**
     * Compares "dist#build", for example 1.2#45, with the value stored at the last launch. The N/A
     * default makes a first-ever launch count as first. The current value is then written back, so
     * only the first launch after a change returns true.
     */
    private boolean checkFirstLaunch() {
        String currentVersion = mDeviceInfoHelper.mAppDistVersion + "#" + mDeviceInfoHelper.mAppBuildVersion;
        String oldVersion = "";
        boolean ret = false;

        if (mContext != null) {
            @SuppressWarnings("static-access")
            SharedPreferences localSettings = mContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (localSettings != null) {
                oldVersion = localSettings.getString("apm_version_check", "N/A");
                if (!oldVersion.equals(currentVersion)) {
                    ret = true;
                }

                SharedPreferences.Editor editor = localSettings.edit();
                if (editor != null) {
                    editor.putString("apm_version_check", currentVersion);
                    editor.commit();
                }
            }
        }

        GPMLogger.d("currentVersion :" + currentVersion + " " + oldVersion + " " + ret);
        return ret;
    }

    @Override
    public void enableDebugMode() {
        GPMLogger.enableDebugMode();
        GPMNativeHelper.enableDebugMode();
    }

    @Override
    public void setServerInfo(String serverip, String openid) {

    }

    /**
     * Fetches the device id until one is found. While the lookup returns empty, nothing goes to
     * native and the next markLevelLoad tries again.
     */
    private void GetCSDeviceId() {
        if (!mCrashSightDeviceId.isEmpty())
            return;
        mCrashSightDeviceId = WeSightConnection.GetCSDeviceId();
        if (!mCrashSightDeviceId.isEmpty())
            GPMNativeHelper.SetCsDeviceId(mCrashSightDeviceId);
    }

    @Override
    public void markLevelLoad(String sceneName) {
        if (!validCheck("markLevelLoad", "MARK_LEVEL_LOAD"))
            return;

        // 为本场景生成一个新的UUID
        UUID uuid = UUID.randomUUID();
        // A new UUID per scene is given to the connection helper and also sent as the last
        // levelControl argument below, which ties both to this scene.
        WeSightConnection.setConnectionUUids(
                mSessionState.getUniversalSessionId(),
                mSessionState.getSessionId(),
                uuid.toString());

        GetCSDeviceId();

        // The tag stack is cleared before the repeat filter, so even a filtered repeat load drops
        // open tags.
        if (mTagStack != null)
            mTagStack.clear();

        // GPUInfo set
        if (!mIsGpuInfoNativeSet) {
            // Runs on the first scene only. The GFX feature is reset to true only on API 29+ with
            // a matching vendor string, and the routine's EGL PSS flag then follows that feature.
            EngineMetaInfoHandler.GpuInfo info = EngineMetaInfoHandler.getGpuInfo(mContext, false);

            GPMNativeHelper.nativeSetGfxInfo(info.getVendor(), info.getRender(), info.getVersion());
            GPMLogger.d(info.getVendor() + " " + info.getRender() + "  " + info.getVersion());
            mAPMCCStrategy.resetEnabledQualcommGfx(Build.VERSION.SDK_INT >= 29 && "qualcomm".equalsIgnoreCase(info.getVendor()));
            mRoutine.setEglPssEnable(mAPMCCStrategy.isFeatureEnabled("QUALCOMM_GFX"));

            mIsGpuInfoNativeSet = true;
        }

        // A repeat load of the still-active scene is filtered and reported with -1; a different
        // name, or the same name after markLevelFin, goes on.
        if (mCurrentSceneName != null && sceneName.equals(mCurrentSceneName) && !mIsLevelFin) {
            GPMLogger.e("MarkLevelLoad: scene name is the same, sceneName : " + mCurrentSceneName);
            GPMLogger.dispatch(-1, "markLevelLoad repeated: " + sceneName + ", filtered");
            return;
        }

        // 30小时重连
        if ((System.currentTimeMillis() - mInitTimeInMills) > 30 * 60 * 1000 * 60) {
            // 30 * 60 * 1000 * 60 = 108,000,000 ms, which is 30 hours since init or the last
            // reconnect. The timer is reset only when networking is enabled.
            if (NeedNetworking()) {
                mInitTimeInMills = System.currentTimeMillis();
                GPMLogger.d("re-connect server info");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            RequestImp.reportNetWorkByPerfSight(true);
                        } catch (Exception e) {
                            GPMLogger.e("get server info failed: " + e.getMessage());
                        }
                    }
                }).start();
            }
        }

        // An unfinished previous scene is closed first, so native gets the finish code for the old
        // index before the load code for the new one.
        if (mCurrentSceneName != null) {
            // fix markLevelFin丢失的问题
            markLevelFin();

            // 用于功能监测, 后台统计没有这个打点的日志
            GPMLogger.dispatch(0, "markLevelLoad without markLevelFin: " + sceneName + " , auto markLevelFin");
        }

        // 记录场景信息
        mIsLevelFin = false;
        mIsLevelLoaded = false;

        // An empty name is replaced with a fixed placeholder before it is stored and sent.
        if (sceneName.length() == 0)
            sceneName = "A_DEF_NULL_";
        mCurrentSceneName = sceneName;

        // Assigns the current counter and then advances it, giving 30000 and then 30001 on the
        // next load; tags, completion and finish all reuse this index.
        sBackwardStartIdx = sForwardStartIdx++;

        String gameActivityName = ActivityHelper.getCurrentActivityName();
        GPMLogger.d(" main activity :" + gameActivityName);
        GPMNativeHelper.setGameActivity(gameActivityName);

        // Code 1, with the fusion quality and the scene UUID, opens the scene on the native side.
        GPMNativeHelper.levelControl(sBackwardStartIdx, 1, mFusionQuality, sceneName, uuid.toString());
        // rom low mem state
        if (mAPMCCStrategy != null && mAPMCCStrategy.isFeatureEnabled("LOW_MEM_STATE_REPORT"))
            GPMNativeHelper.readLowMemInfoMmap();
        GPMLogger.i("MarkLevelLoad, Level : " + sceneName);

        // GC相关的回调
        if (mRoutine != null)
            mRoutine.markLevel();

        // Start stamp for the load time, taken after the native calls.
        mSceneLoadTimestamp = System.currentTimeMillis();

        GPMLogger.dispatch(0, "markLevelLoad: " + sceneName);
    }

    @Override
    public void markLevelLoadCompleted() {
        if (!validCheck("markLevelLoadCompleted", "MARK_LEVEL_LOAD_COMPLETED"))
            return;

        // While the scene is paused, completion is rejected and no load time is recorded.
        if (mScenePause) {
            GPMLogger.w("markLevelLoadCompleted ERROR, scene is suspended");
            return;
        }

        if (mCurrentSceneName == null) {
            GPMLogger.e("MarkLevelloadCompleted:  no current scene marked");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "MarkLevelloadCompleted:  no current scene marked");
            }

            return;
        }

        if (mIsLevelLoaded) {
            GPMLogger.e("MarkLevelloadCompleted:  the current level is loaded, " + mCurrentSceneName);
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "MarkLevelloadCompleted:  the current level is loaded, " + mCurrentSceneName);
            }

            return;
        }

        // The flag is set before the native call, so a second completion in the same scene is
        // refused.
        mIsLevelLoaded = true;
        GPMNativeHelper.levelControl(sBackwardStartIdx, 2, 0, mCurrentSceneName, "");

        // Load time is milliseconds since markLevelLoad; for example a stamp of 5,000 and a
        // current time of 7,350 give 2,350, cast to int.
        mSceneLoadTime = (int) (System.currentTimeMillis() - mSceneLoadTimestamp);
        GPMLogger.i("scene loaded time: " + mCurrentSceneName + " " + mSceneLoadTime);

        if (GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "MarkLevelloadCompleted:  " + mCurrentSceneName);
        }
    }

    @Override
    public void markLevelFin() {
        if (!validCheck("markLevelFin", "MARK_LEVEL_FIN"))
            return;

        if (mCurrentSceneName == null) {
            GPMLogger.e("markLevelFin, no scene marked");
            GPMLogger.dispatch(-1, "markLevelFin, no scene marked");
            return;
        }

        // A paused scene is resumed first, so native receives postPause(2) before the finish code.
        if (mScenePause) {
            markLevelContinue();
        }

        // These flags let a new markLevelLoad and a new completion start from a clean state.
        mIsLevelFin = true;
        mIsLevelLoaded = false;

        GPMNativeHelper.levelControl(sBackwardStartIdx, 3, 0, mCurrentSceneName, "");
        GPMLogger.i("markLevelFin, Level : " + mCurrentSceneName);
        String tempName = mCurrentSceneName; // 为了打印这个日志

        // Clearing the name is what later calls test to know no scene is active; mTagStack is left
        // as is until the next load clears it.
        mCurrentSceneName = null;

        // 停止GC监听
        if (mRoutine != null)
            mRoutine.markLevelFin();

        GPMLogger.dispatch(0, "markLevelFin, sceneName: " + tempName);
    }

    @Override
    public void setOpenId(String openId) {
        // Null ids are ignored. Any other id replaces the current one, is persisted for the next
        // launch's initContext, and is sent to native.
        if (openId == null)
            return;

        mOpenId = openId;

        if (mContext != null) {
            @SuppressWarnings("static-access")
            SharedPreferences localSettings = mContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (localSettings != null) {
                SharedPreferences.Editor editor =  localSettings.edit();
                if (editor != null) {
                    editor.putString("apm_user_name", mOpenId);
                    editor.commit();
                }
            }
        }

        GPMNativeHelper.setOpenId(openId);

        if (GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "setOpenId: " + openId);
        }
    }

    @Override
    public void postEvent(String fusionName, Map<String, String> attrMap) {

    }

    @Override
    public void setQulaity(int quality, int stars) {
        // Kept for the next markLevelLoad, while setQuality sends the value to native now.
        mFusionQuality = quality;
        GPMNativeHelper.setQuality(quality, stars);
    }

    // 打点事件
    @Override
    public void postStepEvent(String category, int id, int name, int resultCode, String result, String fusionId, boolean updateSession, boolean canUpload) {
        if (!validCheck("postStepEvent", "POST_STEP_EVENT"))
            return;

        // The portal is created on first use and reused after that.
        if (mStepPortal == null)
            mStepPortal = new StepEventPortal(mContext, mSessionState);

        mStepPortal.postStepEvent(category, id, name, resultCode, result, fusionId);
    }

    @Override
    public void linkStepEventSession(String category) {
        if (!validCheck("linkStepEventSession", "POST_STEP_EVENT"))
            return;

        if (mStepPortal == null)
            mStepPortal = new StepEventPortal(mContext, mSessionState);

        if (mStepPortal != null) {
            mStepPortal.linkSession(category);
        } else {
            GPMLogger.e("linkStepEventSession error, portal is null");
        }
    }

    // 轨迹包追踪
    @Override
    public void postCoordinates(float posX, float posY, float posZ, float rotX, float rotY, float rotZ) {
        if (!validCheck("postCoordinates", "POST_TRACK_STATE"))
            return;

        GPMNativeHelper.postCoordinates(posX, posY, posZ, rotX, rotY, rotZ);
    }

    // 降级
    @Override
    public int checkDCLSByString(String platid, String vendor, String rendrer, String extra) {
        // Returns -1 when validCheck fails or no agent exists; otherwise the agent's result.
        int deviceClass = -1;
        if (!validCheck("checkDCLSByString", "DEF_DCLS"))
            return deviceClass;

        if (mQccAgent == null)
            return deviceClass;

        return mQccAgent.checkDCLSByString(platid, vendor, rendrer, extra);
    }

    @Override
    public int checkDCLSByQcc(String platid, String vendor, String renderer) {
        // Same -1 fallback as checkDCLSByString; the agent does the lookup.
        int deviceClass = -1;
        if (!validCheck("checkDCLSByQcc", "DEF_DCLS"))
            return deviceClass;

        if (mQccAgent == null)
            return deviceClass;

        return mQccAgent.checkDCLSByQcc(platid, vendor, renderer);
    }

    @Override
    public int checkDCLSByQccSync(String platid, String vendor, String renderer) {
        // Synchronous variant of the lookup, with the same -1 fallback.
        int deviceClass = -1;
        if (!validCheck("checkDCLSByQccSync", "DEF_DCLS"))
            return deviceClass;

        if (mQccAgent == null)
            return deviceClass;

        return mQccAgent.checkDCLSByQccSync(platid, vendor, renderer);
    }

    /**
     * set target frame rate
     *
     * @param targetFramerate
     */
    @Override
    public void setTargetFramerate(int targetFramerate) {
        // Forwarded to native without validCheck, so it works before init.
        GPMNativeHelper.setTargetFramerate(targetFramerate);
    }

    /**
     * manual set device level
     *
     * @param deviceclass
     */
    @Override
    public void setDefinedDeviceClass(int deviceclass) {
        // Also sent straight to native, without init or feature checks.
        GPMNativeHelper.setDeviceClass(deviceclass);
    }

    // 插入自定义schedule obj
    @Override
    public void beginExtTag(String tagName) {
        if (!validCheck("beginExtTag", "EXT_TAG_FUNC"))
            return;

        if (mCurrentSceneName == null) {
            GPMLogger.e("beginExtTag error, there's no scene been marked");
            return;
        }

        if (mScenePause) {
            GPMLogger.w("beginExtTag ERROR, scene is suspended");
            return;
        }

        if (null == tagName) {
            GPMLogger.e("AddTag ERROR, TagName is null");
            return;
        }

        // Ext tags go straight to native with code 15 and are not pushed on mTagStack, so no depth
        // limit or pairing applies here.
        GPMNativeHelper.levelControl(sBackwardStartIdx, 15, 0, tagName, "");
        GPMLogger.i("beginExtTag: " + tagName + " in Level " + mCurrentSceneName);
    }

    @Override
    public void endExtTag(String tagName) {
        if (!validCheck("endExtTag", "EXT_TAG_FUNC"))
            return;

        if (mCurrentSceneName == null) {
            GPMLogger.e("endExtTag error, there's no scene been marked");
            return;
        }

        if (mScenePause) {
            GPMLogger.w("endExtTag ERROR, scene is suspended");
            return;
        }

        if (null == tagName) {
            GPMLogger.e("endExtTag ERROR, TagName is null");
            return;
        }


        // Code 16 closes a tag by name, unlike endTag, which closes the last pushed tag.
        GPMNativeHelper.levelControl(sBackwardStartIdx, 16, 0, tagName, "");
        if (GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "endTag");
        }
    }

    /**
     * 接口：beginTag
     * 函数功能：APM内部自定义各种Tag, 比如关卡内打书记录点时使用
     */
    @Override
    public void beginTag(String tagName) {
        if (!validCheck("beginTag", "TAG_FUNC"))
            return;

        if (mCurrentSceneName == null) {
            GPMLogger.e("AddTag ERROR, no current scene marked");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "beginTagError, no scene marked");
            }
            return;
        }

        if (mScenePause) {
            GPMLogger.w("beginTag ERROR, scene is suspended");
            return;
        }

        if (null == tagName) {
            GPMLogger.e("AddTag ERROR, TagName is null");
            return;
        }

        // Depth is capped at 8 open tags; a ninth beginTag is refused and logged.
        if (mTagStack.size() >= 8) {
            GPMLogger.e("AddTag ERROR, reaches max limit 8, return");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "AddTag ERROR, reaches max limit 8");
            }
            return;
        }

        // 如果结尾有相同的,则不入栈
        if (mTagStack.size() != 0 && mTagStack.peek().equals(tagName)) {
            // Only the top tag is compared: after A and B, pushing B again is refused but A is
            // accepted, giving A, B, A.
            GPMLogger.e("AddTag ERROR, equals the last TagName : " + tagName);
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "AddTag ERROR, equals the last TagName : " + tagName);
            }
            return;
        }

        mTagStack.push(tagName);

        GPMNativeHelper.levelControl(sBackwardStartIdx, 11, 0, tagName, "");
        GPMLogger.i("BeginTag: " + tagName + " in Level " + mCurrentSceneName);

        if (GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "BeginTag: " + tagName);
        }
    }


    /**
     * 接口：endTag
     * 函数功能：APM内部自定义各种Tag, 结束内部自定义Tag时使用
     **/
    @Override
    public void endTag() {
        if (!validCheck("endTag", "TAG_FUNC"))
            return;

        // The empty check comes before the pause check, so endTag with no open tag logs the no-tag
        // error even while paused.
        if (mTagStack.size() == 0) {
            GPMLogger.e("EndTag ERROR, there's no tag marked");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "EndTag ERROR, there's no tag marked");
            }
            return;
        }

        if (mScenePause) {
            GPMLogger.w("EndTag ERROR, scene is suspended");
            return;
        }

        // Pops the latest tag and sends its name with code 13; tags therefore close strictly
        // last-in, first-out.
        String lastTag = mTagStack.pop();

        GPMNativeHelper.levelControl(sBackwardStartIdx, 13, 0, lastTag, "");
        if (GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "endTag");
        }
    }

    // 构建版本基线
    @Override
    public void setVersionIden(String versionIden) {
        // A null or empty value is only logged; it is still passed on to native.
        if (versionIden == null || versionIden.isEmpty())
            GPMLogger.e("VersionName is NULL or is empty");
        GPMNativeHelper.setRevisedVersion(versionIden);
    }

    // 应用启动时间
    static public void startUpFinish() {
        // Only the first call counts; the stamp is elapsedRealtime milliseconds since boot.
        if (mStartUpTIme != 0)
            return;
        mStartUpTIme = SystemClock.elapsedRealtime();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    long StartElapsedRealtime = 0;

                    // Process start time is read only when SDK_INT is above 24, that is 25 or
                    // later; otherwise 0 is sent.
                    if (android.os.Build.VERSION.SDK_INT > 24) {
                        StartElapsedRealtime = android.os.Process.getStartElapsedRealtime();
                    }

                    // Blocks until initContext's release, so native is set up and sIsFirstLaunch
                    // is final before posting; because the wait is on this thread, startUpFinish
                    // returns at once.
                    mInitSem.acquire();

                    GPMNativeHelper.postStartUpTime(mStartUpTIme, StartElapsedRealtime, sIsFirstLaunch);
                } catch (Exception e) {
                    GPMLogger.e("post startUpTime error: " + e.getMessage());
                }
            }
        };

        Thread bootThread = new Thread(runnable);
        bootThread.setName("APM-startUpFinishThread");
        bootThread.start();
    }

    @Override
    public void ScanWifiInfo() {
        // Does nothing until initContext has created the scanner.
        if (mWifiScanner != null)
            mWifiScanner.ScanWifi();
    }

    @Override
    public void TraceRoute(String domainName) {
        // Needs only a successful init, with no feature flag.
        if (!mApmModelInit) {
            GPMLogger.e("APM module inited failed");
            return;
        }

        GPMNativeHelper.traceRoute(domainName);
    }

    @Override
    public void PostFrame() {}

    @Override
    public void AutoEndScene(boolean enable) {
        // Passing false ends the active scene now; true changes nothing here.
        if (!enable && mCurrentSceneName != null)
            markLevelFin();
    }

    @Override
    public void markLevelPause() {
        if (!validCheck("markLevelPause", "TAG_FUNC"))
            return;

        if (mCurrentSceneName == null) {
            GPMLogger.e("markLevelPause ERROR, no current scene marked");
            return;
        }

        // Pausing twice has no effect; only the first call sends postPause(1) and pauses the
        // routine.
        if (mScenePause)
            return;
        mScenePause = true;

        if (mRoutine != null)
            mRoutine.markLevelPause();

        GPMNativeHelper.postPause(1);
    }

    @Override
    public void markLevelContinue() {
        if (!validCheck("markLevelContinue", "TAG_FUNC"))
            return;

        if (mCurrentSceneName == null) {
            GPMLogger.e("markLevelContinue ERROR, no current scene marked");
            return;
        }

        // Continue without a pause has no effect, so markLevelFin's call only acts on a paused
        // scene.
        if (! mScenePause)
            return;

        mScenePause = false;

        if (mRoutine != null)
            mRoutine.markLevelContinue();

        GPMNativeHelper.postPause(2);
    }

    // 获取错误信息
    @Override
    public String getErrorMsg(int errorCode) {
        String errorInfo = "";
        // Maps codes to messages. 0 gives an empty string, and any unlisted code gives "unknown
        // error: " plus the code; for example 7 gives "unknown error: 7".
        switch (errorCode) {
            case 0:
                errorInfo = "";
                break;
            case 100:
                errorInfo = "MarkLevelLoad, AppId is null";
                break;
            case 101:
                errorInfo = "MarkLevelLoad, context is null";
                break;
            case 102:
                errorInfo = "MarkLevelLoad, SceneName is null";
                break;
            case 103:
                errorInfo = "MarkLevelLoad, CC disabled";
                break;
            case 104:
                errorInfo = "MarkLevelLoad, Same scene name";
                break;
            case 110:
                errorInfo = "MarkLevelLoadCompleted, AppId is null";
                break;
            case 111:
                errorInfo = "MarkLevelLoadCompleted, apm disabled";
                break;
            case 112:
                errorInfo = "MarkLevelloadCompleted, no scene set";
                break;
            case 113:
                errorInfo = "MarkLevelloadCompleted, current level is loaded";
                break;
            case 120:
                errorInfo = "MarkLevelFin, appid is null";
                break;
            case 121:
                errorInfo = "MarkLevelFin, apm disabled";
                break;
            case 122:
                errorInfo = "MarkLevelFin, no scene set";
                break;
            case 123:
                errorInfo = "MarkLevelFin, context is null";
                break;
            case 130:
                errorInfo = "InitContext, init more than once";
                break;
            case 131:
                errorInfo = "InitContext, context is null";
                break;
            case 132:
                errorInfo = "InitContext, CC disabled";
                break;
            case 133:
                errorInfo = "InitContext, exception occurred";
                break;
            default:
                errorInfo = "unknown error: " + errorCode;
                break;
        }

        return errorInfo;
    }
}
