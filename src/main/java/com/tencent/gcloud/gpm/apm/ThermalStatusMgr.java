/*
 * Forwards the device thermal status to native code on Android 10 (API 29, Q) and later, but only
 * when the THERMAL_STATUS_CHANGE feature is enabled. The constructor registers a PowerManager
 * listener that posts each change. The background and foreground callbacks gate those posts, and
 * onDestroy unregisters the listener.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

public class ThermalStatusMgr implements ActivityStatusChangedInterface {

    private Context mContext;
    private boolean mCCEnable = false;
    private PowerManager mPowerManager;
    /**
     * Non-null only after the listener was built and registered; onDestroy uses it to tell whether
     * there is anything to remove.
     */
    private PowerManager.OnThermalStatusChangedListener mOnThermalStatusChangedListener;
    private boolean mIsBackgroud = false;

    public  ThermalStatusMgr(Context context, APMCCStrategy cc) {
        mContext = context;
        mCCEnable = cc.isFeatureEnabled("THERMAL_STATUS_CHANGE");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mCCEnable) {
            mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (mPowerManager == null) {
                GPMLogger.w("PowerManager get fail");
                return;
            }

            mOnThermalStatusChangedListener = new PowerManager.OnThermalStatusChangedListener() {
                @Override
                public void onThermalStatusChanged(int status) {
                    // Changes that arrive while in background are dropped, not queued;
                    // foreground() makes up for them by posting the current status.
                    if (!mIsBackgroud) {
                        GPMNativeHelper.postThermalStatus(status);
                    }
                }
            };

            mPowerManager.addThermalStatusListener(mOnThermalStatusChangedListener);
        }
    }

    /**
     * Posts the current status on demand, and does nothing below API 29, with the feature off, or
     * when the PowerManager lookup failed.
     */
    public void postThermalState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mCCEnable) {
            if (mPowerManager != null) {
                GPMNativeHelper.postThermalStatus(mPowerManager.getCurrentThermalStatus());
            }
        }
    }

    @Override
    public void backgroud() {
        mIsBackgroud = true;
    }

    @Override
    public void foreground() {
        // Only a real background-to-foreground transition reposts, so repeated foreground calls
        // send nothing extra.
        if (mIsBackgroud) {
            mIsBackgroud = false;
            postThermalState();
        }
    }

    @Override
    public void onDestroy() {
        if (mOnThermalStatusChangedListener == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (mPowerManager == null) {
                GPMLogger.w("PowerManager get fail");
                return;
            }

            mPowerManager.removeThermalStatusListener(mOnThermalStatusChangedListener);
        }
    }

}
