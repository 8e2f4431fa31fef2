/*
 * Reads battery and power-save state through cached system services and pushes battery readings to
 * the native layer and to ApmInfoMgr. getBatteryCurrent and postBatteryInfoManual share one lazily
 * fetched BatteryManager, and isBatterySaveMode lazily fetches a PowerManager. Below API 21 each
 * method returns 0, false or nothing.
 */
package com.tencent.gcloud.gpm.receiver;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.tencent.gcloud.gpm.apm.ApmInfoMgr;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

public class BatteryMgr {

    /**
     * Returns the instantaneous current property, or 0 below API 21 or when any call throws, so a
     * failure looks like a real 0 reading.
     */
    @TargetApi(value = 21)
    public static int getBatteryCurrent(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            try{
                if(sBatteryMgr == null){
                    sBatteryMgr = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                }
                return sBatteryMgr.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            }catch(Exception e){
                return 0;
            }
        }else{
            return 0;
        }
    }

    /**
     * Sends one on-demand reading with marker 2. The later slots hold level, average current,
     * current now, charge counter and two zeros, a different layout from the broadcast path in
     * ReceiverMgr, which uses marker 1.
     */
    @TargetApi(value = 21)
    public static void postBatteryInfoManual(Context context, boolean needAdditionalInfo) {
        if(context == null) {
            return;
        }

        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                if(sBatteryMgr == null){
                    sBatteryMgr = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                }

                int level      = sBatteryMgr.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                int currentAvg = sBatteryMgr.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
                int currentNow = sBatteryMgr.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                // The charge counter is read only on request; otherwise 0 fills its slot.
                int energy     = needAdditionalInfo ? sBatteryMgr.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER) : 0;

                // set battery current for upload
                ApmInfoMgr.getInstance().setCurrentNow(currentNow);

                // Stays 0 below API 26, where status is neither queried nor stored in ApmInfoMgr.
                int status = 0;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    status = sBatteryMgr.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                    // set battery status for upload
                    ApmInfoMgr.getInstance().setStatus(status);
                }

                // 2 marks a manual query
                GPMNativeHelper.postBatteryInfo(2, status, level,
                        currentAvg, currentNow, energy, 0, 0);

                GPMLogger.d(String.format("battery info : %d %d %d %d %d", status, level,
                    currentAvg, currentNow, energy).toString());
            }
        }catch (Exception e){
            // Any failure, such as getSystemService returning null, is logged and the reading is
            // dropped.
            GPMLogger.e("PerfDataBattery Exception ocurred");
        }
    }

    /**
     * Checks the platform flag first and reads a vendor setting chosen by Manu, ignoring case,
     * only when that flag is off, so Manu must be non-null there. A missing setting is logged and
     * yields false, and other exceptions reach the caller.
     */
    public static boolean isBatterySaveMode(Context context, String Manu){
        boolean isSaveMode = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            try {
                if(sPowerMgr == null){
                    sPowerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                }

                if(sPowerMgr != null) {
                    isSaveMode = sPowerMgr.isPowerSaveMode();
                    if(!isSaveMode){
                        if(Manu.equalsIgnoreCase("Huawei") || Manu.equalsIgnoreCase("Honor")){
                            // Counts as save mode only when the setting equals 4.
                            isSaveMode = Settings.System.getInt(context.getContentResolver(), HUAWEI_POWER_SAVE_MODE)
                                    == 4;
                        }else if(Manu.equalsIgnoreCase("Xiaomi")) {
                            // Here the setting must equal 1.
                            isSaveMode = Settings.System.getInt(context.getContentResolver(), XIAOMI_POWER_SAVE_MODE)
                                    == 1;
                        }
                    }
                }
            } catch (Settings.SettingNotFoundException e) {
                GPMLogger.d(e.getMessage());
            }
        }

        GPMLogger.d("Battery Mode : " + isSaveMode);
        return isSaveMode;
    }

    /**
     * Set by the first call that needs it and reused by every later call.
     */
    private static BatteryManager sBatteryMgr = null;
    private static PowerManager sPowerMgr = null;
    private static final String HUAWEI_POWER_SAVE_MODE = "SmartModeStatus";
    private static final String XIAOMI_POWER_SAVE_MODE = "POWER_SAVE_MODE_OPEN";

}
