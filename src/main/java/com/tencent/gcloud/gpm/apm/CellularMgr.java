/*
 * Feeds cellular signal levels into ApmInfoMgr by registering a PhoneStateListener when the
 * cloud-control feature FEATURE_CELL_SIGNAL is on. Each signal change stores the level through
 * setCellStrength, which getInfo later reports for NetSignal on cellular networks. onDestroy
 * unregisters the listener, and the foreground and background callbacks do nothing.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.utils.GPMLogger;

public class CellularMgr implements ActivityStatusChangedInterface {

    @Override
    public void onDestroy() {
        // The fields stay null when the feature is disabled or registration throws, so there is
        // nothing to stop in that case.
        if (mTelephonyManager == null) {
            return;
        }
        if (mPhoneStateListener != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void backgroud() {

    }

    @Override
    public void foreground() {

    }

    private TelephonyManager mTelephonyManager = null;
    private PhoneStateListener mPhoneStateListener = null;

    /**
     * Returns before touching the telephony service when the feature is off, which leaves the
     * object inert.
     */
    public CellularMgr(Context context, APMCCStrategy cc_strategy) {
        if (!cc_strategy.isFeatureEnabled("FEATURE_CELL_SIGNAL")) {
            return;
        }
        try {
            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    super.onSignalStrengthsChanged(signalStrength);

                    // SignalStrength.getLevel exists only from API 23, so on older devices the
                    // cached strength is never updated and stays at its last value.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int level = signalStrength.getLevel();
                        GPMLogger.d("Current cellular signal level: " + level);
                        ApmInfoMgr.getInstance().setCellStrength(level);
                    }
                }
            };

            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } catch (Exception e) {
            GPMLogger.w("register CellularMgr " + e.getMessage());
        }
    }
}
