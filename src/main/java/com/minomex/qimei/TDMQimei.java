/*
 * Provides a process-wide entry point that owns the config map and a BeaconQimei, and throttles
 * identifier requests before delegating to that BeaconQimei. Init must run first: it builds a new
 * BeaconQimei from the map, and the same map supplies the test-mode flag for logging. GetQimei and
 * GetQimei36 keep separate throttle counters. BeaconQimei also uses the static logging helpers.
 */
package com.minomex.qimei;

import android.content.Context;
import android.util.Log;

import com.minomex.callback.TDMBridgeCallback;

import java.util.Map;

public class TDMQimei {
    // init callback
    static public final String Init = "TDMQimei_InitBeacon";
    // get callback
    static public final String GetQimei = "TDMQimei_GetQimei";
    static public final String GetQimei36 = "TDMQimei_GetQimei36";
    // config keys
    static public final String Enable = "QIMEI_ENABLE";
    /**
     * Config keys read by BeaconQimei.Init.
     */
    static public final String AppID = "APP_ID";
    static public final String EnableOAID = "QIMEI_OAID_ENABLE";
    static public final String AppVersion = "APP_VERSION";
    static public final String TestMode = "TEST_MODE";

    /**
     * Created eagerly when the class loads, so GetInstance never returns null.
     */
    private static TDMQimei mInstance = new TDMQimei();
    private Map<String, Object> mConfigs;
    private BeaconQimei mBeaconQimei;
    // get qimei max time
    private final int MAX_TIME = 3;
    // get qimei last time
    private long mLastQ16ReuestTime = 0;

    // get qimei36 last time
    private long mLastQ36RequestTime = 0;
    // get qimei max times
    private int mRetryQ16Time = 0;
    private int mRetryQ36Time = 0;

    private TDMQimei() {
    }

    public static TDMQimei GetInstance() {
        return mInstance;
    }

    public TDMQimei Init(Map<String, Object> configs) {
        mConfigs = configs;
        // Each call replaces the BeaconQimei, so the next request goes through a fresh Init; the
        // throttle counters below are left as they are.
        mBeaconQimei = new BeaconQimei(configs);
        return mInstance;
    }

    /**
     * Returns an empty string before Init, and also until the BeaconQimei has finished its own
     * Init.
     */
    public String GetQimeiVersion(){
        if(null != mBeaconQimei){
            return mBeaconQimei.QimeiVersion;
        }
        return "";
    }

    public void GetQimei(Context context, TDMBridgeCallback callback) {
        if (mBeaconQimei == null) {
            LogError("init beacon first, set Configs");
            return;
        }

        // Each kind of request gets at most MAX_TIME (3) attempts, at least 60000 ms apart, and
        // nothing in this class resets the counters. Example: after an accepted call at time t, a
        // call at t+30 s is dropped, one at t+61 s becomes attempt 2, and after the third attempt
        // every call returns without invoking the callback.
        synchronized (this) {
            long currentTime = System.currentTimeMillis();
            if (mRetryQ16Time < MAX_TIME
                    && currentTime - mLastQ16ReuestTime >= 1000 * 60) {
                mRetryQ16Time++;
                mLastQ16ReuestTime = currentTime;
            } else {
                return;
            }
        }

        // Runs outside the lock, so SDK work does not hold up other threads entering the throttle
        // blocks.
        mBeaconQimei.getQimei(context, callback);
    }

    public void GetQimei36(Context context, TDMBridgeCallback callback) {
        if (mBeaconQimei == null) {
            LogError("init beacon first, set Configs");
            return;
        }

        // Uses its own counter and timestamp, so qimei36 requests do not use up qimei16 attempts,
        // or the reverse.
        synchronized (this) {
            long currentTime = System.currentTimeMillis();
            if (mRetryQ36Time < MAX_TIME
                    && currentTime - mLastQ36RequestTime >= 1000 * 60) {
                mRetryQ36Time++;
                mLastQ36RequestTime = currentTime;
            } else {
                return;
            }
        }

        mBeaconQimei.getQimei36(context, callback);
    }

    public static void LogInfo(String info) {
        // Debug output is printed only once Init has stored a config whose TEST_MODE is Boolean
        // true; before Init it is dropped.
        if (TDMQimei.GetInstance().mConfigs == null) return;

        if (TDMQimei.GetInstance().mConfigs.get(TestMode) instanceof Boolean) {
            Boolean isTestMode = (Boolean) TDMQimei.GetInstance().mConfigs.get(TestMode);
            if (true == isTestMode) {
                Log.d("TDMQimei", info);
            }
        }
    }

    /**
     * Errors are written whatever the config, including before Init.
     */
    public static void LogError(String error) {
        Log.e("TDMQimei", error);
    }
}
