package com.minomex.tdm;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.minomex.qimei.TDMQimei;
import com.minomex.tdm.device.DeviceInfo;
import com.minomex.tdm.system.TDMLog;

import java.util.Map;

/**
 * The TDM facade. Device information is read from Android here; the TDM uid, events and binaries
 * belong to the TDM native library, which initialize hands the application context.
 */
public class MinoMex {
    private static final MinoMex mInstance = new MinoMex();
    /** The Qimei 16 the Qimei bridge gave TDM; null until it gives one. */
    private volatile String mQimei;

    static {
        System.loadLibrary("TDataMaster");
    }

    private MinoMex() {}

    public static MinoMex getInstance() {
        return mInstance;
    }

    public void initialize() {
        Context context = getContext();
        if (context == null) {
            TDMLog.Error("TDM", "initialize fail, no application context");
            return;
        }
        TDMInitialize(context);
    }

    public void reportEvent(int srcID, String eventName, Map<String, String> eventInfo) {
        realTimeReportEvent(srcID, eventName, eventInfo, false);
    }

    /**
     * Keys: AndroidID, DeviceID, MacAddr, Model, and QIMEI, which TDM asks the Qimei bridge for until it has
     * one (the bridge answers through its callback, at once when the Qimei SDK holds the id). Any other key,
     * or a value the device withholds or does not have yet, gives status -1.
     */
    public DeviceInfo<String> getStringDeviceInfo(String key) {
        String value = null;
        try {
            Context context = getContext();
            if ("AndroidID".equals(key)) {
                value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else if ("DeviceID".equals(key)) {
                value = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } else if ("MacAddr".equals(key)) {
                value = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            } else if ("Model".equals(key)) {
                value = Build.MODEL;
            } else if ("QIMEI".equals(key)) {
                if (mQimei == null) {
                    TDMQimei.GetInstance().GetQimei(context, (k, code, qimei) -> {
                        if (TDMQimei.GetQimei.equals(k) && code == 0) {
                            mQimei = qimei;
                        }
                    });
                }
                value = mQimei;
            }
        } catch (Exception e) {
            TDMLog.Warning("TDM", "device info " + key + " unavailable: " + e);
        }
        return value == null ? new DeviceInfo<>(-1, "") : new DeviceInfo<>(0, value);
    }

    /** Key: TotalSpace, the bytes of the data partition. */
    public DeviceInfo<Long> getLongDeviceInfo(String key) {
        if ("TotalSpace".equals(key)) {
            return new DeviceInfo<>(0, new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes());
        }
        return new DeviceInfo<>(-1, 0L);
    }

    private static Context getContext() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            return (Context) activityThreadClass.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            TDMLog.Error("TDM", "get application fail: " + e);
            return null;
        }
    }

    private native void TDMInitialize(Context context);

    /** The uid TDM gave this device; empty until initialize. */
    public native String getTDMUID();

    public native void realTimeReportEvent(int srcID, String eventName, Map<String, String> eventInfo, boolean realTime);

    public native void reportBinary(int srcID, String eventName, byte[] data, int len);
}
