/*
 * Tracks cellular signal strength and gates base-station features on the shared control config, as
 * a lazily created singleton. register and getBaseStation first read TransceiverManager's app
 * context and config; register stops after its checks, and getBaseStation returns an empty map
 * whether the station flag is on or off. getPhoneStateListener builds a telephony callback that
 * writes the latest usable dBm reading into globalDbm on the singleton.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseStationManager {
    private static final String TAG = ConfigConsts.LOG_TAG;

    /**
     * Last accepted signal level in dBm; it starts at -100, the low end of the range the listener
     * accepts.
     */
    private int globalDbm = -100;

    private PhoneStateListener listener = null;

    private BaseStationManager() {
    }

    /**
     * The holder class loads on the first call, so JVM class initialization creates the single
     * instance lazily without explicit locking.
     */
    public static BaseStationManager getInstance() {
        return BaseStationManagerInstance.INSTANCE;
    }

    public void register() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if (context == null) {
            LogUtil.e(TAG, "还未进行有效初始化");
            return;
        }
        if (!TransceiverManager.getInstance().getControlConfig().getStationAvailable()) {
            LogUtil.e(TAG, "Station func has been closed");
            return;
        }
    }

    public void unregister() {
    }

    private PhoneStateListener getPhoneStateListener() {
        return new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                List<CellSignalStrength> cellSignalStrengths = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        cellSignalStrengths = signalStrength.getCellSignalStrengths();
                    }
                    if (cellSignalStrengths != null) {
                        for (CellSignalStrength cell : cellSignalStrengths) {
                            // Each cell reading within -100..0 dBm overwrites the previous one, so
                            // the last valid entry in the list wins; readings outside that range
                            // leave globalDbm unchanged.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (cell.getDbm() >= -100 && cell.getDbm() <= 0)) {
                                BaseStationManager.getInstance().globalDbm = cell.getDbm();
                            }
                        }
                    } else {
                        // GSM ASU 转换为 dBm
                        int asu = signalStrength.getGsmSignalStrength();
                        // Below Android Q the list stays null and the GSM ASU value is used
                        // instead: dBm = 2 * asu - 113, so asu 20 gives -73 dBm, and negative
                        // values are skipped.
                        if (asu >= 0) {
                            BaseStationManager.getInstance().globalDbm = asu * 2 - 113;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public Map<String, String> getBaseStation() {
        TransceiverManager.getInstance().getAppContext();
        Map<String, String> baseStationInfo = new HashMap<>();
        if (!TransceiverManager.getInstance().getControlConfig().getStationAvailable()) {
            LogUtil.e(ConfigConsts.LOG_TAG, "station func has been closed");
            return baseStationInfo;
        }
        return baseStationInfo;
    }

    private static class BaseStationManagerInstance {
        private static final BaseStationManager INSTANCE = new BaseStationManager();
    }
}
