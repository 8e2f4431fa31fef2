/*
 * Base for modules built with the agent's shared dependencies, which the constructor stores as
 * given. Subclasses reach the app id, cloud-control strategy, report helper, session state and
 * device info through the protected fields. The Context is not a constructor argument; it arrives
 * later through setContext. An override that uses mContext therefore works only after that call.
 */
package com.tencent.gcloud.gpm.template;

import android.content.Context;

import com.tencent.gcloud.gpm.portal.SessionState;
import com.tencent.gcloud.gpm.reporter.TDMReportExecStatusHelper;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;

import java.util.Map;

/**
 * Base of the modules that GPMAgent fans its calls out to. Every call does nothing here (queries
 * answer -1 or "unknown error"), so a module overrides only what it handles.
 */
public abstract class GPMModuleTemplate {
    /**
     * Null until setContext runs; the constructor does not set it.
     */
    protected Context mContext;
    protected String mAppId;
    protected CCStrategyTemplate mCCStrategyTemplate;
    protected TDMReportExecStatusHelper mTDMReportExecStatusHelper;
    protected SessionState mSessionState;
    protected DeviceInfoHelper mDeviceInfoHelper;
    /**
     * Fixed at construction and exposed only through getModuleName.
     */
    private final String mModuleName;

    /**
     * References are stored without checks, so a null argument stays null in the field.
     */
    public GPMModuleTemplate(String moduleName, String appId, CCStrategyTemplate ccStrategy,
                             TDMReportExecStatusHelper reportHelper, SessionState sessionState,
                             DeviceInfoHelper deviceInfoHelper) {
        mModuleName = moduleName;
        mAppId = appId;
        mCCStrategyTemplate = ccStrategy;
        mTDMReportExecStatusHelper = reportHelper;
        mSessionState = sessionState;
        mDeviceInfoHelper = deviceInfoHelper;
    }

    public CCStrategyTemplate getCCStrategy() {
        return mCCStrategyTemplate;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public String getModuleName() {
        return mModuleName;
    }

    /**
     * -1 means the module did no initialization.
     */
    public int initContext(String appId, String engine, boolean debug) {
        return -1;
    }

    public void enableDebugMode() {}

    public void enablePostEventFunc() {}

    public void setServerInfo(String zoneId, String roomId) {}

    public void syncServerTime(long serverTimeInMs) {}

    public void markLevelLoad(String sceneName) {}

    public void markLevelLoadCompleted() {}

    public void markLevelFin() {}

    public void markLevelPause() {}

    public void markLevelContinue() {}

    /**
     * A subclass must use this exact name and parameter list, as with ScanWifiInfo, setQulaity and
     * the others. Otherwise it adds a new method and this no-op still runs.
     */
    public void AutoEndScene(boolean enable) {}

    public void saveFps(float avg, int max, int min, int totalTimes, int highTimes, int lowTimes, int customTimes,
                        int numOfLowFps1, int numOfLowFps2, int numOfLowFps3, String fpsDots) {}

    public void saveGpuInfo(String gpuModel) {}

    public void setOpenId(String openId) {}

    public void setQulaity(int quality, int type) {}

    /**
     * The Map and String forms are separate overloads, so overriding one leaves the other doing
     * nothing.
     */
    public void postEvent(String eventName, Map<String, String> eventParams) {}

    public void postEvent(String eventName, String eventParams) {}

    public void postDyeingEvent(int key, String value) {}

    public void postStepEvent(String category, int stepId, int status, int code, String msg, String extraKey,
                              boolean authorize, boolean finish) {}

    public void linkStepEventSession(String category) {}

    public void addCustomParamsInStepEvent(String category, Map<String, String> params) {}

    public void addCustomParamsInStepEvent(String category, String params) {}

    public void detectInTimeout() {}

    public void addCustomParamsInGame(Map<String, String> params) {}

    public void addCustomParamsInGame(String params) {}

    public void postCoordinates(float x, float y, float z, float pitch, float yaw, float roll) {}

    /**
     * -1 differs from QccHandler's ERROR_NO_QCC (-1008) and QccJudgerMultiVersion's
     * ERROR_NO_CONFIG (-1003), so a caller can tell this default from a QCC failure.
     */
    public int checkDCLSByQcc(String configName, String vendor, String renderer) {
        return -1;
    }

    public int checkDCLSByString(String configName, String vendor, String renderer, String qcc) {
        return -1;
    }

    public int checkDCLSByQccSync(String configName, String vendor, String renderer) {
        return -1;
    }

    public void postNetLatency(int latency) {}

    public void setDefinedDeviceClass(int deviceClass) {}

    public void setTargetFramerate(int framerate) {}

    public void beginExtTag(String tagName) {}

    public void endExtTag(String tagName) {}

    public void beginTag(String tagName) {}

    public void endTag() {}

    public void setVersionIden(String versionName) {}

    /**
     * Fallback text, for example "unknown error: 5" for code 5, when a module has no message of
     * its own.
     */
    public String getErrorMsg(int errorCode) {
        return "unknown error: " + errorCode;
    }

    public void ScanWifiInfo() {}

    public void TraceRoute(String target) {}

    public void PostFrame() {}
}
