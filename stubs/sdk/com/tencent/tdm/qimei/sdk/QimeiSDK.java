package com.tencent.tdm.qimei.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Stand-in for the Qimei device-id SDK, which can't be had. Instead of asking the SDK's server, it
 * derives the id from the device: the build's brand, model and fingerprint, plus the Android ID,
 * MAC, IMEI and IMSI that the strategy allows and the device gives (OAID: this device has no
 * provider). Qimei 16 is the first 16 hex digits of their SHA-256, Qimei 36 the first 36.
 * getQimei() returns the id once derived; getQimei(listener) derives it and dispatches it, null
 * before a successful init.
 */
public class QimeiSDK implements IQimeiSDK {
    private static final Map<String, QimeiSDK> sInstances = new HashMap<>();
    private final Strategy mStrategy = new Strategy();
    private Context mContext;
    private Qimei mQimei;
    private String mAppVersion = "";
    private boolean mLogAble;

    public static synchronized IQimeiSDK getInstance(String appKey) {
        QimeiSDK sdk = sInstances.get(appKey);
        if (sdk == null) {
            sdk = new QimeiSDK();
            sInstances.put(appKey, sdk);
        }
        return sdk;
    }

    @Override
    public Strategy getStrategy() {
        return mStrategy;
    }

    @Override
    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    @Override
    public synchronized boolean init(Context context) {
        mContext = context == null ? null : context.getApplicationContext();
        return mContext != null;
    }

    @Override
    public void setLogAble(boolean logAble) {
        mLogAble = logAble;
    }

    @Override
    public String getSdkVersion() {
        return "1.0.0";
    }

    @Override
    public synchronized Qimei getQimei() {
        return mQimei;
    }

    @Override
    public void getQimei(IAsyncQimeiListener listener) {
        listener.onQimeiDispatch(derive());
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    private synchronized Qimei derive() {
        if (mContext == null || mQimei != null) {
            return mQimei;
        }
        final Context c = mContext;
        StringBuilder device = new StringBuilder(Build.BRAND + "|" + Build.MODEL + "|" + Build.FINGERPRINT);
        append(device, mStrategy.androidId, () -> Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID));
        append(device, mStrategy.mac, () -> ((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress());
        append(device, mStrategy.imei, () -> ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getImei());
        append(device, mStrategy.imsi, () -> ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId());
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(device.toString().getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            mQimei = new Qimei(hex.substring(0, 16), hex.substring(0, 36));
        } catch (Exception e) {
            return null;
        }
        if (mLogAble) {
            Log.d("QimeiSDK", "app " + mAppVersion + " qimei " + mQimei.getQimei16() + " / " + mQimei.getQimei36());
        }
        return mQimei;
    }

    private static void append(StringBuilder device, boolean allowed, Callable<String> read) {
        if (!allowed) {
            return;
        }
        try {
            device.append('|').append(read.call());
        } catch (Exception e) {
            // not given without its permission
        }
    }
}
