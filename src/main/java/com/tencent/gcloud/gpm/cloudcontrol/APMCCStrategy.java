/*
 * Holds the APM feature switches and sampling intervals and answers which features are on. The
 * constructor hands this object to native code, optionally dumps every declared field to the debug
 * log by reflection, and logs three intervals. isFeatureEnabled maps rule names to flags, with
 * some rules fixed on or off. The thermal, memory and display managers query it by name when they
 * are constructed. Feature flags default to false, and the intervals default to the values
 * declared below.
 */
package com.tencent.gcloud.gpm.cloudcontrol;

import android.content.Context;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.template.CCStrategyTemplate;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.lang.reflect.Field;

public class APMCCStrategy extends CCStrategyTemplate {

    public APMCCStrategy(boolean debug, Context context) {
        // Field initializers run before this constructor body, so the defaults are already in
        // place when this object reaches native code, and nothing later in this constructor resets
        // them.
        GPMNativeHelper.initNativeCCStrategy(this);

        if (debug) {
            Class claz = APMCCStrategy.class;
            // Lists this class's own fields only, private ones included; fields inherited from the
            // template are not listed.
            Field[] fields = claz.getDeclaredFields();
            if (fields != null) {
                for (Field field : fields) {
                    try {
                        String name = field.getName();
                        // A field that cannot be read prints a stack trace, and the loop moves on
                        // to the next field.
                        String value = String.valueOf(field.get(this));
                        GPMLogger.d("CC VLAUE: " + name + "  " + value);
                    } catch (IllegalAccessException e) {

                        e.printStackTrace();
                    }
                }
            }
        }

        // Logs the PSS, battery and net-traffic intervals in that order.
        GPMLogger.i(String.format("intervals:  %d %d %d  ", mPssIntervals, mBatteryIntervals, mNetTrafficIntervals));
    }

    /**
     * API-side switch for step events. It can only turn them on, and POST_STEP_EVENT still needs
     * the cloud flag as well.
     */
    public void enableApmStepEvent() {
        mEnableStepEventFuncByApi = true;
    }

    // module enabled
    private boolean mEnabledModule = false;

    private boolean mEnabledInitFunc = false;
    private boolean mEnabledLevelFunc = false;
    private boolean mEnabledDCLSFunc = false;
    private boolean mEnabledDyeingEventFunc = false;
    private boolean mEnabledStepEventFunc = false;
    private boolean mEnabledPostValueXXFunc = false;
    private boolean mEnabledTagFunc = false;
    private boolean mEnabledExtTagFunc = false;

    private boolean mEnabledPostFrameFunc = false;
    private boolean mEnabledDebugModeFunc = false;
    private boolean mEnabledExternalFlashFunc = false;

    private boolean mEnabledLifeCycle = false;
    private boolean mEnabledBroadcastReceiver = false;
    private boolean mEnabledLaunchMsg = false;
    private boolean mEnableLocalSettle = false;

    private boolean mExnableArchx86 = false;

    private boolean mEnabledLowMemStateReport = false;

    private boolean mEnabledProcessAliveMonitor = false;
    private boolean mEnabledThermalStatusChange = false;

    private boolean mEnabledQualcommGfx = false;
    private boolean mEnableJankStackTrace = false;

    private boolean mEnabledBatteryEnergy = false;
    private boolean mEnabledBatterySaveMode = false;
    private boolean mEnabledDisplayListener = false;
    private boolean mEnabledExitInfo = false;
    private boolean mEnabledScreenBrightness = false;
    private boolean mNetworkingMin = false;
    private boolean mEnabledCellSignal = false;

    //api override cc
    private boolean mEnableStepEventFuncByApi = false;


    // local data
    private int mPssIntervals = 8;
    private int mBatteryIntervals = 2;
    private int mNetTrafficIntervals = 1;
    private int mOomMemFactorIntervals = 2;
    private int mFreshRateIntervals = 10;

    //wifi scan interval
    private int mScanInterval = 10;

    private int mJstMode = 0;

    /**
     * 方法 checkModuleEnabled
     *
     * @return boolean
     */
    @Override
    public boolean checkModuleEnabled() {

        // Reports the module switch, which is false unless changed from its default.
        return mEnabledModule;
    }

    @Override
    public boolean isFeatureEnabled(String rule) {

        // A switch on a String compares with equals, so rule names are case-sensitive, and a null
        // rule throws NullPointerException.
        switch (rule) {
            case "INIT": {
                return mEnabledInitFunc;
            }

            case "MARK_LEVEL_LOAD":
            case "MARK_LEVEL_LOAD_COMPLETED":
            case "MARK_LEVEL_FIN": {
                return mEnabledLevelFunc;
            }

            case "FEATURE_CHECK_DECLS_BY_STRING":
            case "CHECK_DECLS_BY_QCC":
            case "CHECK_DECLS_BY_QCC_SYNC": {
                return mEnabledDCLSFunc;
            }

            case "TAG_FUNC":
                return mEnabledTagFunc;

            case "EXT_TAG_FUNC":
                return mEnabledExtTagFunc;

            case "POST_EVENT":
                return mEnabledDyeingEventFunc;

            case "POST_STEP_EVENT":
                // Both flags must be true: step events need the cloud flag and a call to
                // enableApmStepEvent. On booleans the non-short-circuit & gives the same result as
                // && here.
                return (mEnabledStepEventFunc & mEnableStepEventFuncByApi);

            case "POST_VALUE_XX":
                return mEnabledPostValueXXFunc;

            case "POST_FRAME":
                return mEnabledPostFrameFunc;

            case "ENABLED_DEBUG_MODE":
                return mEnabledDebugModeFunc;

            // These rules are allowed regardless of any flag.
            case "POST_TRACK_STATE":
            case "DEF_DCLS":
            case "SET_OPENID":
            case "SET_QUALITY":
            case "POST_NETWORK_LATENCY":
            case "SET_VERSION_IDEN":
                return true;

            // These rules are disabled for this strategy whatever the flags hold.
            case "SET_SERVERINFO":
            case "DETECH_IN_TIMEOUT": {
                return false;
            }
            case "EXTERNAL_FLASH": {
                return mEnabledExternalFlashFunc;
            }

            case "LIFECYCLE":
                return mEnabledLifeCycle;

            case "BOARDCAST_RECEIVER":
                return mEnabledBroadcastReceiver;

            case "LAUNCH_MSG":
                return mEnabledLaunchMsg;

            case "LOCAL_SETTLE":
                return mEnableLocalSettle;

            case "X86_OPEN_COLLECT":
                return mExnableArchx86;

            case "LOW_MEM_STATE_REPORT": {
                return mEnabledLowMemStateReport;
            }

            case "PROCESS_ALIVE_MONITOR": {
                return mEnabledProcessAliveMonitor;
            }

            case "THERMAL_STATUS_CHANGE": {
                return mEnabledThermalStatusChange;
            }

            case "QUALCOMM_GFX": {
                return mEnabledQualcommGfx;
            }

            case "TRACE_THREAD": {
                return mEnableJankStackTrace;
            }

            case "BATTERY_ENERGY": {
                return mEnabledBatteryEnergy;
            }

            case "BATTERY_SAVE_MODE": {
                return mEnabledBatterySaveMode;
            }

            case "DISPLAY_LISTENER": {
                return mEnabledDisplayListener;
            }

            case "FEATURE_SCREEN_BRIGHTNESS": {
                return mEnabledScreenBrightness;
            }

            case "FEATURE_EXIT_INFO":{
                return mEnabledExitInfo;
            }

            case "FEATURE_NETWORKING_MIN": {
                return mNetworkingMin;
            }

            case "FEATURE_CELL_SIGNAL" : {
                return mEnabledCellSignal;
            }

            // Unknown rules are logged as errors and treated as off.
            default: {
                GPMLogger.e("cannot find target rule: " + rule);
                return false;
            }
        }
    }

    public int getPssIntervals() {
        return mPssIntervals;
    }


    public int getBatteryIntervals() {
        return mBatteryIntervals;
    }


    public int getNetTrafficIntervals() {
        return mNetTrafficIntervals;
    }


    public int getOomMemFactorIntervals() {
        return mOomMemFactorIntervals;
    }

    public int getFreshRateIntervals() {
        return mFreshRateIntervals;
    }

    /**
     * Can only switch the flag off: true &= false gives false, while false &= true stays false.
     */
    public void resetEnabledQualcommGfx(boolean enbale) {
        mEnabledQualcommGfx &= enbale;
    }

    public int getWifiScanInterval() {
        return mScanInterval;
    }

    public int getJstMode() {
        return mJstMode;
    }
}
