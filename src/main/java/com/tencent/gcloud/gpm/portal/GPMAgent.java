/*
 * Acts as the single entry point through which a game host drives the performance-monitoring SDK.
 * getInstance hands out one shared agent, and initContext resolves an application context, builds
 * session and device info, and fills the module list with APM and GEM unless the disable mask
 * removes them. Most other public methods fan a call out over that list through a two-level
 * cloud-control gate: first the agent-wide strategy, then each module's own strategy. The list is
 * only filled inside initContext, so forwarding calls made before it succeeds reach no module. A
 * few static helpers and context-based getters work outside this fan-out.
 */
package com.tencent.gcloud.gpm.portal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.gcloud.gpm.apm.ApmInfoMgr;
import com.tencent.gcloud.gpm.apm.ApmLocalStrategy;
import com.tencent.gcloud.gpm.apm.ApmModule;
import com.tencent.gcloud.gpm.apm.EngineMetaInfoHandler;
import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.cloudcontrol.GPMCCStrategy;
import com.tencent.gcloud.gpm.cloudcontrol.GemCCStrategy;
import com.tencent.gcloud.gpm.gem.GemModule;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.messageobserver.GeneralObserver;
import com.tencent.gcloud.gpm.reporter.RequestImp;
import com.tencent.gcloud.gpm.reporter.TDMReportExecStatusHelper;
import com.tencent.gcloud.gpm.template.CCStrategyTemplate;
import com.tencent.gcloud.gpm.template.GPMModuleTemplate;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.Pair;
import com.tencent.gcloud.gpm.utils.WeSightConnection;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GPMAgent
{
    static {
        // Runs once when the class is loaded; if the native library cannot be found, class
        // initialization fails with an UnsatisfiedLinkError, so no member of this class can be
        // used without it.
        System.loadLibrary("GPM");
    }

    /**
     * Holds the application context stored by initContext; it stays null until then, and the
     * getters near the end return a sentinel value while it is null.
     */
    private Context mContext;

    // object instance
    private volatile static GPMAgent sInstance;

    // sub sdk kits list interface.
    private List<GPMModuleTemplate> mSDKKitList;

    // cloud control strategy.
    private CCStrategyTemplate mCCStrategy;

    // session state
    private SessionState mSessionState = null;

    // device info
    private DeviceInfoHelper mDeviceInfoHelper;

    // report execution status.
    private TDMReportExecStatusHelper mTdmReporterExecStatusHelper;

    /**
     * Static cache filled by the reflective lookup in getApplication; it stays null if that lookup
     * fails, so the lookup is retried on the next call.
     */
    private static Application mApplication;

    /**
     * Static pass-through to ApmModule, so it needs neither an agent instance nor a prior
     * initContext call.
     */
    public static void startUpFinish()
    {
        ApmModule.startUpFinish();
    }

    /**
     * The ordinals double as bit masks in initContext: None is 0, APM is 1, GEM is 2.
     */
    enum GPMComponentDisableOption
    {
        GPMComponentDisableNone,
        GPMComponentDisableAPM,
        GPMComponentDisableGEM
    }

    //single instance.
    public static GPMAgent getInstance()
    {
        // Double-checked locking. The unlocked read keeps the common path free of locking, and the
        // second read under the class lock stops two threads that both saw null from creating two
        // agents. Because the field is volatile, the constructed instance is visible to other
        // threads.
        if (sInstance == null)
        {
            synchronized (GPMAgent.class)
            {
                if (sInstance == null)
                {
                    sInstance = new GPMAgent();
                }
            }
        }

        return sInstance;
    }

    public GPMAgent()
    {
        // The module list starts empty and is only filled by initContext, so every forwarding loop
        // below does nothing until then.
        mSDKKitList = new ArrayList<GPMModuleTemplate>();
        // Agent-wide strategy consulted before any per-module strategy; when it vetoes a feature,
        // no module sees the call.
        mCCStrategy = new GPMCCStrategy();
        mSessionState = null;
        mTdmReporterExecStatusHelper = TDMReportExecStatusHelper.getInstance();
    }


    /**
     * Set once and never cleared, so initContext can do its work at most once per agent.
     */
    private boolean mIsInitContext = false;

    /**
     * Records the SDK version in a private shared-preferences file under a fixed key (mode 0 is
     * Context.MODE_PRIVATE). It writes only when the stored value is missing, is the placeholder,
     * or differs from the current version, so later launches of the same version only read.
     */
    private void initBuglyShareReport()
    {
        // Called from initContext after mContext is stored; called earlier, it logs and returns
        // without touching preferences.
        if (mContext == null)
        {
            GPMLogger.e("Init Bugly failed");
            return;
        }

        // Same literal that getSDKVersion returns; the two must change together or the stored
        // value and the reported version diverge.
        String GPM_VERSION = "8.3.9.2.3.3";

        SharedPreferences buglysettings = mContext.getSharedPreferences("BuglySdkInfos", 0);

        if (buglysettings != null)
        {
            String buglyIden = buglysettings.getString("b563002ef4", "N/A");
            if (buglyIden == null || buglyIden.equals("N/A") || !buglyIden.equals(GPM_VERSION))
            {
                final SharedPreferences.Editor editor = buglysettings.edit();
                editor.putString("b563002ef4", GPM_VERSION);
                // commit writes synchronously and returns a success flag, which is ignored here.
                editor.commit();
            }
        }
    }

    public String getSDKVersion()
    {
        GPMLogger.v("GetSDKVersion");
        return "8.3.9.2.3.3";
    }

    /**
     * Not gated by cloud control: every registered module receives the server time, and before
     * initContext the list is empty so nothing happens.
     */
    public void syncServerTime(long serverTimeInMs)
    {
        GPMLogger.d("syncServerTime");

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            temp.syncServerTime(serverTimeInMs);
        }
    }


    public void disableDomCDNDomain()
    {
        // Fetches the session singleton directly instead of relying on initContext, so this works
        // before initialization; initContext later assigns the field from
        // SessionState.getInstance() again.
        mSessionState = SessionState.getInstance();
        mSessionState.disableDomCDNURL();

        GPMLogger.v("Overseas URL");
    }


    /**
     * Resolves the process Application by reflection through android.app.ActivityThread. A static
     * call to currentActivityThread() yields the thread object, and its getApplication() returns
     * the app. On any of the caught reflective exceptions, the cache stays null and null is
     * returned.
     */
    public static Application getApplication() {
        GPMLogger.e("begin to call get  context");
        if (mApplication == null)
        {
            try
            {
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
                // The receiver is null because currentActivityThread is a static method.
                Object activityThread = currentActivityThreadMethod.invoke(null);
                Method getApplicationMethod = activityThreadClass.getMethod("getApplication");
                mApplication = (Application) getApplicationMethod.invoke(activityThread);
            }
            catch (final ClassNotFoundException e)
            {
                e.printStackTrace();
                GPMLogger.e("begin to call get  context "  + e.getMessage());
            }
            catch (final NoSuchMethodException e)
            {
                e.printStackTrace();
                GPMLogger.e("begin to call get  context "  + e.getMessage());
            }
            catch (final IllegalAccessException e)
            {
                e.printStackTrace();
                GPMLogger.e("begin to call get  context "  + e.getMessage());
            }
            catch (final IllegalArgumentException e)
            {
                e.printStackTrace();
                GPMLogger.e("begin to call get  context "  + e.getMessage());
            }
            catch (final InvocationTargetException e)
            {
                e.printStackTrace();
                GPMLogger.e("begin to call get  context "  + e.getMessage());
            }
        }

        return mApplication;
    }

    /**
     * Raises logging on both sides at once, Java logger and native helper, to debug and then
     * verbose level.
     */
    private static void ManualOpenVerboseMode()
    {
        GPMLogger.v("verbose mode");
        GPMLogger.enableDebugMode();
        GPMLogger.enableVerboseMode();
        GPMNativeHelper.enableDebugMode();
        GPMNativeHelper.enableVerboseMode();
    }

    /**
     * 同步，手动调试、开启 verbose-mode
     * */
    private static void checkVerboseMode()
    {
        // Fallback marker at a fixed path in the device temp directory, checked only when the
        // app-private marker is absent.
        File verboseModeFile = new File("/data/local/tmp/__apmtmode");
        if (verboseModeFile.exists())
        {
            ManualOpenVerboseMode();
        }
    }

    /**
     * 同步，手动调试、开启 verbose-mode
     * */
    private void doCheckVerboseMode(Context c)
    {
        // getFileStreamPath resolves the name inside the app's private files directory. If that
        // marker exists it wins, and only otherwise is the temp-directory path checked.
        File transparentModeFile = c.getFileStreamPath("__apmtmode");
        if (transparentModeFile != null && transparentModeFile.exists())
        {
            ManualOpenVerboseMode();
        }
        else
        {
            checkVerboseMode();
        }
    }


    /**
     * Returns 10003 when the agent-wide strategy disables INIT, 10001 on a repeat call, and 10002
     * when no context is passed and none is found by reflection. Otherwise it returns the result
     * of the last module whose own strategy allowed INIT, or 0 if none did.
     */
    public int initContext(Context context, String appId, String engine, boolean debug, int disable)
    {

        // Installed before any check, so even rejected or repeated calls replace the log observer.
        GPMLogger.setLogObserver(new GeneralObserver("GPMOnLog", false));

        // The cloud-control check comes before the repeat check, so a disabled INIT reports 10003
        // even after an earlier successful call.
        if (!mCCStrategy.isFeatureEnabled("INIT"))
        {
            GPMLogger.e("ignored by cc");
            return 10003;
        }


        if (mIsInitContext)
        {
            GPMLogger.e("InitContext has benn invoked");
            return 10001;
        }

        // A null argument falls back to the reflective lookup in getApplication.
        if (context == null)
        {
            context = getApplication();
            if (context == null)
            {
                GPMLogger.e("get Context is null");
                return 10002;
            }
        }

        // Set before any module initializes, so a later call returns 10001 even when a module's
        // own initContext failed.
        mIsInitContext = true;

        // Keeps the application context rather than the caller's, which could be a shorter-lived
        // component such as an Activity held by this long-lived singleton.
        this.mContext = context.getApplicationContext();

        // Needs mContext already set, because the private-file marker is resolved through it.
        doCheckVerboseMode(mContext);

        // init bugly
        initBuglyShareReport();

        this.mDeviceInfoHelper = new DeviceInfoHelper(mContext, "1.0");

        // Must follow the device-info construction, since the bundle id and both app versions
        // passed here are read from mDeviceInfoHelper.
        this.mSessionState = SessionState.getInstance();
        this.mSessionState.initSessionState(mContext, appId,
                mDeviceInfoHelper.mBundleId, mDeviceInfoHelper.mAppDistVersion, mDeviceInfoHelper.mAppBuildVersion,engine, debug);


        // Reads the ids that initSessionState just produced, so this call has to stay after it.
        WeSightConnection.setConnectionUUids(this.mSessionState.getUniversalSessionId(), this.mSessionState.getSessionId(),"");

        if (debug)
        {
            // Debug mode is only switched on here; passing false leaves any earlier native setting
            // unchanged.
            GPMNativeHelper.enableDebugMode();
        }


        // 添加不同的模块，依次初始化
        GPMModuleTemplate tapmProxy;
        GPMModuleTemplate gemProxy;
        // disable is tested as a bit mask over the enum ordinals. With disable = 1, 1 & 1 is
        // nonzero so APM is skipped, while 1 & 2 is 0 so GEM is added. disable = 3 skips both and
        // leaves the list empty, and disable = 0 adds APM then GEM.
        if ((disable & GPMComponentDisableOption.GPMComponentDisableAPM.ordinal()) == 0) {
            tapmProxy = new ApmModule("APM", appId, new APMCCStrategy(debug, mContext),
                    mTdmReporterExecStatusHelper, mSessionState, mDeviceInfoHelper);
            // Insertion order is the order of every fan-out, and it decides which module answers
            // the first-match queries such as checkDCLSByQcc and getErrorMsg.
            mSDKKitList.add(tapmProxy);
        }

        if ((disable & GPMComponentDisableOption.GPMComponentDisableGEM.ordinal()) == 0) {
            gemProxy = new GemModule("GEM", appId, new GemCCStrategy(),
                    mTdmReporterExecStatusHelper, mSessionState, mDeviceInfoHelper);
            mSDKKitList.add(gemProxy);
        }

        GPMModuleTemplate temp;
        int initResult = 0;
        // Each module receives the application context before its own initContext. initResult is
        // overwritten by every enabled module, so only the last enabled module's code is returned.
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();

            if (temp.getCCStrategy().isFeatureEnabled("INIT"))
            {
                // 1）将 context 传到 各个模块内
                temp.setContext(mContext);

                // 2） 子模块initContext
                initResult = temp.initContext(appId, engine, debug);

            }
            else
            {
                // A module skipped here still stays in the list, and later calls reach it whenever
                // its strategy enables their feature.
                GPMLogger.e("initContext ignored by "+ temp.getModuleName());
            }
        }

        GPMLogger.w("GPM init finished");

        return initResult;
    }

    /**
     * Same two-level gate as most forwarding methods: a veto by the agent-wide strategy returns
     * silently for all modules, and a module's own strategy can veto the feature for that module
     * alone.
     */
    public void enableDebugMode()
    {
        if (!mCCStrategy.isFeatureEnabled("ENABLED_DEBUG_MODE"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("ENABLED_DEBUG_MODE"))
            {
                temp.enableDebugMode();
            }
        }
    }

    /**
     * Modules whose strategy disables SET_SERVERINFO are skipped without a log line.
     */
    public void setServerInfo(String zoneId, String roomId)
    {
        if (!mCCStrategy.isFeatureEnabled("SET_SERVERINFO"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("SET_SERVERINFO"))
            {
                temp.setServerInfo(zoneId, roomId);
            }
        }
    }

    /**
     * A top-level veto is logged at error level here, unlike most other gated methods, which
     * return silently.
     */
    public void markLevelLoad(String sceneName)
    {

        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_LOAD"))
        {
            GPMLogger.e("MarkLevelLoad disabled by cc");
            return;
        }

        GPMLogger.v("MarkLevelLoad: " + sceneName);

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("MARK_LEVEL_LOAD"))
            {
                temp.markLevelLoad(sceneName);
            }
            else
            {
                GPMLogger.e("MarkLevelLoad ignored by " + temp.getModuleName());
            }
        }

    }


    public void markLevelFin()
    {
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_FIN"))
        {
            return;
        }

        GPMLogger.v("MarkLevelFin: ");

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("MARK_LEVEL_FIN"))
            {
                temp.markLevelFin();
            }
            else
            {
                GPMLogger.e("markLevelFin ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * Every argument is forwarded unchanged and in the same order; only fpsdots is written to the
     * verbose log.
     */
    public void saveFps(float avg, int max, int min, int ttimes, int htimes, int ltimes, int custimes, int numOfLfps1, int numOfLfps2, int numOfLfps3,
                        String fpsdots)
    {

        if (!mCCStrategy.isFeatureEnabled("SAVE_FPS"))
        {
            return;
        }

        GPMLogger.v("SaveFps: " + fpsdots);


        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("SAVE_FPS"))
            {
                temp.saveFps(avg, max, min, ttimes, htimes, ltimes
                        ,custimes,numOfLfps1,numOfLfps2,numOfLfps3, fpsdots);
            }
            else
            {
                GPMLogger.w("saveFps ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * Gated by the MARK_LEVEL_LOAD key at both levels, so switching off level-load marking in
     * cloud control also stops GPU info from reaching any module.
     */
    public void saveGpuInfo(String gpuModel)
    {
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_LOAD"))
        {
            return;
        }

        GPMLogger.i("SaveGpuInfo: " + gpuModel);

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("MARK_LEVEL_LOAD"))
            {
                temp.saveGpuInfo(gpuModel);
            }
            else
            {
                GPMLogger.i("saveFps ignored by " + temp.getModuleName());
            }
        }
    }

    public void setOpenId(String openId)
    {
        if (!mCCStrategy.isFeatureEnabled("SET_OPENID"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("SET_OPENID"))
            {
                temp.setOpenId(openId);
            }
        }
    }

    /**
     * Forwards quality and type unchanged to each module allowed the SET_QUALITY feature.
     */
    public void setQulaity(int quality, int type)
    {

        if (!mCCStrategy.isFeatureEnabled("SET_QUALITY"))
        {
            return;
        }

        // each module.
        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("SET_QUALITY"))
            {
                temp.setQulaity(quality, type);
            }
            else
            {
                GPMLogger.d("setQulaity ignored by " + temp.getModuleName());
            }
        }
    }

    // 统一上报到所有子模块
    public void postEvent(String eventName, Map<String, String> eventParams)
    {
        if (!mCCStrategy.isFeatureEnabled("POST_EVENT"))
        {
            return;
        }

        // each module.
        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("POST_EVENT"))
            {
                temp.postEvent(eventName, eventParams);
            }
            else
            {
                GPMLogger.d("postEvent map ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * Shares the POST_EVENT gate with the map overload and passes the parameter string through
     * untouched.
     */
    public void postEvent(String eventName, String eventParams)
    {
        if (!mCCStrategy.isFeatureEnabled("POST_EVENT"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("POST_EVENT"))
            {
                temp.postEvent(eventName, eventParams);
            }
            else
            {
                GPMLogger.d("postEvent ss ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * Shares the POST_EVENT gate with the other overloads, but calls postDyeingEvent on each
     * module, not postEvent.
     */
    public void postEvent(int key, String eventValue)
    {
        if (!mCCStrategy.isFeatureEnabled("POST_EVENT"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("POST_EVENT"))
            {
                temp.postDyeingEvent(key, eventValue);
            }
            else
            {
                GPMLogger.d("postEvent is ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * All eight arguments go to each enabled module unchanged; the two flags are not interpreted
     * here.
     */
    public void postStepEvent(String eventCategory, int stepId, int status, int code, String msg, String extraKey, boolean authorize,
                              boolean finish)
    {
        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT"))
        {
            return;
        }

        // each module.
        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT"))
            {
                temp.postStepEvent(eventCategory, stepId, status, code, msg, extraKey,
                        authorize, finish);
            }
            else
            {
                GPMLogger.d("postStepEvent ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * Modules whose strategy disables DETECH_IN_TIMEOUT are skipped without logging.
     */
    public void detectInTimeout()
    {
        if (!mCCStrategy.isFeatureEnabled("DETECH_IN_TIMEOUT"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("DETECH_IN_TIMEOUT"))
            {
                temp.detectInTimeout();
            }
        }
    }

    public void markLevelLoadCompleted()
    {
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_LOAD_COMPLETED"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("MARK_LEVEL_LOAD_COMPLETED"))
            {
                temp.markLevelLoadCompleted();
            }
            else
            {
                GPMLogger.e("markLevelLoadCompleted ignored by " + temp.getModuleName());
            }
        }
    }


    /**
     * Gated by MARK_LEVEL_FIN at both levels, so custom game parameters share the on/off switch of
     * level-finish marking.
     */
    public void addCustomParamsInGame(Map<String, String> eventParams) {

        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_FIN"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("MARK_LEVEL_FIN"))
            {
                temp.addCustomParamsInGame(eventParams);
            }
            else
            {
                GPMLogger.e("addCustomParamsInGame ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * String overload with the same MARK_LEVEL_FIN gate as the map overload.
     */
    public void addCustomParamsInGame(String eventParams) {

        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_FIN"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("MARK_LEVEL_FIN"))
            {
                temp.addCustomParamsInGame(eventParams);
            }
            else
            {
                GPMLogger.e("addCustomParamsInGame ignored by " + temp.getModuleName());
            }
        }
    }

    // 添加自定义的key，value StepEvent.
    public void addCustomParamsInStepEvent(String eventCategory, Map<String, String> eventParams){

        // Shares the POST_STEP_EVENT key with postStepEvent and linkStepEventSession, so one
        // cloud-control switch governs all three.
        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT"))
            {
                temp.addCustomParamsInStepEvent(eventCategory, eventParams);
            }
            else
            {
                GPMLogger.e("addCustomParamsInStepEvent ignored by " + temp.getModuleName());
            }
        }
    }

    public void addCustomParamsInStepEvent(String eventCategory, String eventParams){

        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT"))
            {
                temp.addCustomParamsInStepEvent(eventCategory, eventParams);
            }
            else
            {
                GPMLogger.e("addCustomParamsInStepEvent ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * Gated by POST_TRACK_STATE; the six values reach each allowed module unchanged.
     */
    public void postCoordinates(float x, float y, float z, float pitch, float yaw, float roll)
    {
        if (! mCCStrategy.isFeatureEnabled("POST_TRACK_STATE"))
        {
            return;
        }

        // each module.
        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("POST_TRACK_STATE"))
            {
                temp.postCoordinates(x, y, z, pitch, yaw, roll);
            }
            else
            {
                GPMLogger.d("postCoordinates ignored by " + temp.getModuleName());
            }
        }

    }

    // returns -1 if the feature is disabled or no module handles it
    public int checkDCLSByQcc(String configName, String vendor, String renderer)
    {
        if (! mCCStrategy.isFeatureEnabled("CHECK_DECLS_BY_QCC"))
        {
            return -1;
        }

        // each module.
        GPMModuleTemplate temp;
        // Stops at the first module whose strategy allows the feature and returns its answer. With
        // the list built as APM then GEM, APM answers when both allow it, and later modules are
        // not asked.
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("CHECK_DECLS_BY_QCC"))
            {
                return temp.checkDCLSByQcc(configName,vendor,renderer);
            }
            else
            {
                GPMLogger.d("checkDCLSByQcc ignored by " + temp.getModuleName());
            }
        }

        // none of module support fuction
        return -1;
    }

    // returns -1 if the feature is disabled or no module handles it
    public int checkDCLSByString(String configName,String vendor,String renderer,String json)
    {
        // The agent-wide gate uses FEATURE_CHECK_DECLS_BY_STRING while each module is asked about
        // CHECK_DECLS_BY_QCC, so both keys must be enabled for a module to answer.
        if (! mCCStrategy.isFeatureEnabled("FEATURE_CHECK_DECLS_BY_STRING"))
        {
            return -1;
        }

        // each module.
        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("CHECK_DECLS_BY_QCC"))
            {
                return temp.checkDCLSByString(configName,vendor,renderer,json);
            }
            else
            {
                GPMLogger.d("checkDCLSByString ignored by " + temp.getModuleName());
            }
        }

        // none of module support fuction
        return -1;
    }


    // returns -1 if the feature is disabled or no module handles it
    public int checkDCLSByQccSync(String configName, String vendor, String renderer)
    {
        if (! mCCStrategy.isFeatureEnabled("CHECK_DECLS_BY_QCC_SYNC"))
        {
            return -1;
        }

        // each module.
        GPMModuleTemplate temp;
        // First-match lookup like checkDCLSByQcc, gated by the separate CHECK_DECLS_BY_QCC_SYNC
        // key at both levels.
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("CHECK_DECLS_BY_QCC_SYNC"))
            {
                return temp.checkDCLSByQccSync(configName,vendor,renderer);
            }
            else
            {
                GPMLogger.d("checkDCLSByQccSync ignored by " + temp.getModuleName());
            }
        }

        // none of module support fuction
        return -1;
    }


    /**
     * Gated by POST_NETWORK_LATENCY; the latency value is passed to every allowed module as given.
     */
    public void postNetLatency(int latency)
    {
        if (!mCCStrategy.isFeatureEnabled("POST_NETWORK_LATENCY"))
        {
            return;
        }

        // each module.
        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("POST_NETWORK_LATENCY"))
            {
                temp.postNetLatency(latency);
            }
            else
            {
                GPMLogger.d("postNetLatency ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * Modules whose strategy disables DEF_DCLS are skipped without a log line.
     */
    public void setDefinedDeviceClass(int deviceClass)
    {
        if (! mCCStrategy.isFeatureEnabled("DEF_DCLS"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("DEF_DCLS"))
            {
                temp.setDefinedDeviceClass(deviceClass);
            }
        }
    }

    /**
     * No cloud-control check at any level: every registered module receives the target.
     */
    public void setTargetFramerate(int target){
        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            temp.setTargetFramerate(target);
        }
    }


    /**
     * Begin and end share the EXT_TAG_FUNC key, so a strategy change between the two calls can
     * deliver one without the other.
     */
    public void beginExtTag(String tagName)
    {
        if (! mCCStrategy.isFeatureEnabled("EXT_TAG_FUNC"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("EXT_TAG_FUNC"))
            {
                temp.beginExtTag(tagName);
            }
            else
            {
                GPMLogger.d("beginExtTag ignored by " + temp.getModuleName());
            }
        }
    }


    public void endExtTag(String tagName)
    {
        if (! mCCStrategy.isFeatureEnabled("EXT_TAG_FUNC"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("EXT_TAG_FUNC"))
            {
                temp.endExtTag(tagName);
            }
            else
            {
                GPMLogger.d("endExtTag ignored by " + temp.getModuleName());
            }
        }
    }


    /**
     * TAG_FUNC gates both beginTag and endTag; endTag takes no name, so pairing is left to each
     * module.
     */
    public void beginTag(String tagName)
    {
        if (! mCCStrategy.isFeatureEnabled("TAG_FUNC"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("TAG_FUNC"))
            {
                temp.beginTag(tagName);
            }
            else
            {
                GPMLogger.d("beginTag ignored by " + temp.getModuleName());
            }
        }
    }


    public void endTag()
    {
        if (! mCCStrategy.isFeatureEnabled("TAG_FUNC"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("TAG_FUNC"))
            {
                temp.endTag();
            }
            else
            {
                GPMLogger.d("endTag ignored by " + temp.getModuleName());
            }
        }

    }

    /**
     * Modules whose strategy disables SET_VERSION_IDEN are skipped without logging.
     */
    public void setVersionIden(String versionName){
        if (!mCCStrategy.isFeatureEnabled("SET_VERSION_IDEN")){
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("SET_VERSION_IDEN"))
            {
                temp.setVersionIden(versionName);
            }
        }
    }

    public void initStepEventContext(){

    }

    /**
     * Skips a module when its strategy disables POST_STEP_EVENT.
     */
    public void linkStepEventSession(String category){
        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT"))
        {
            return;
        }

        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            if (temp.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT"))
            {
                temp.linkStepEventSession(category);
            }
            else
            {
                GPMLogger.d("linkStepEventSession ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * Ungated, and it calls enablePostEventFunc on every registered module, not only the APM one.
     */
    public void enableApmStepEvent(){
        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            temp.enablePostEventFunc();
        }
    }

    public void releaseStepEventContext()
    {

    }

    /**
     * The loop body returns on the first element, so only the first module, APM when present, is
     * asked. With an empty list, for example before initContext or with disable = 3, the fallback
     * text containing the code is returned.
     */
    public String getErrorMsg(int errorCode)
    {
        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            return temp.getErrorMsg(errorCode);
        }
        return "unknow error: " + errorCode;
    }

    /**
     * Engine code 1 maps to Unity, 2 to Unreal, and any other value to UnKnow; the remaining
     * arguments pass through unchanged.
     */
    public void setEngineMetaInfo(int engine, String engineVersion, int graphicsApi, String vendor, String render, String version, int graphicsMemSize, int graphicsMT, int supportRendertargetCount, int isOpenGLES, int engineBuildType){
        EngineMetaInfoHandler.EngineType engineType = EngineMetaInfoHandler.EngineType.UnKnow;
        if (engine == 1){
            engineType = EngineMetaInfoHandler.EngineType.Unity;
        }else if (engine == 2){
            engineType = EngineMetaInfoHandler.EngineType.Unreal;
        }
        // The returned value is discarded; only the call that follows stores the meta info.
        EngineMetaInfoHandler.getEngineMetaInfo();
        EngineMetaInfoHandler.setEngineMetaInfo(engineType, engineVersion, graphicsApi, vendor, render, version, graphicsMemSize, graphicsMT, supportRendertargetCount, isOpenGLES, engineBuildType);
    }

    /**
     * Returns -1 before initContext has stored a context and -2 when the flash query throws.
     */
    public int getDiskStorageAvailableSizeInKiB() {
        if(mContext==null)
            return -1;
        try {
            Pair<Long, Long> ret = DeviceInfoHelper.getInternalFlashSz(mContext);
            // Takes the right element of the pair, narrows it to int, then shifts left by 10,
            // which multiplies by 1024. A right value of 2,000,000 gives 2,048,000,000, while
            // 3,000,000 exceeds the int range after the shift and wraps to -1,222,967,296.
            int size = ret.getRight().intValue() << 10;
            GPMLogger.d("FreeDisk size: " + size);
            return size;
        } catch (Exception exp) {
            GPMLogger.e("getDiskStorageAvailableSizeInKiB: " + exp.getMessage());
        }
        return -2;
    }

    /**
     * Returns -1 until initContext has stored the application context; afterwards the query is
     * delegated together with that context and the cache flag.
     */
    public int getApmInfo(int type, boolean useAPMCache)
    {
        ApmInfoMgr ins;

        if(mContext == null)
            return -1;

        ins = ApmInfoMgr.getInstance();
        return ins.getInfo(mContext, type, useAPMCache);
    }

    /**
     * Empty until initContext has run; afterwards it returns the same universal session id that
     * initContext passed to WeSightConnection.
     */
    public String getSDKDefinedDeviceID() {
        if(mContext == null)
            return "";
        return SessionState.getInstance().getUniversalSessionId();
    }

    /**
     * Ungated: every registered module scans on each call.
     */
    public void scanWifiInfo()
    {
        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            temp.ScanWifiInfo();
        }
    }

    /**
     * Ungated: every registered module receives the target.
     */
    public void TraceRoute(String target)
    {
        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            temp.TraceRoute(target);
        }
    }

    /**
     * Only when type equals the kMain ordinal do the modules first receive AutoEndScene(enable);
     * the local strategy singleton receives every type afterwards.
     */
    public void SetLocalStrategy(int type, boolean enable)
    {
        if (type == ApmLocalStrategy.StrategyType.kMain.ordinal()) {
            GPMModuleTemplate temp;
            for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
                temp = iterator.next();
                temp.AutoEndScene(enable);
            }
        }
        ApmLocalStrategy.getInstance().SetLocalStrategy(type, enable);
    }

    /**
     * Static and independent of initContext, so the upload URL can be set before the agent is
     * created.
     */
    public static void SetPerfSightUploadURL(String url)
    {
        RequestImp.SetUploadURL(url);
    }

    /**
     * Unlike most forwarding methods, no cloud-control check is made, so every module's PostFrame
     * runs on each call.
     */
    public void PostFrame()
    {
        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            temp.PostFrame();
        }
    }

    /**
     * Ungated pause; markLevelContinue mirrors it across the same module list.
     */
    public void markLevelPause()
    {
        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            temp.markLevelPause();
        }
    }

    public void markLevelContinue()
    {
        GPMModuleTemplate temp;
        for (Iterator<GPMModuleTemplate> iterator = mSDKKitList.iterator(); iterator.hasNext(); ) {
            temp = iterator.next();
            temp.markLevelContinue();
        }
    }
}
