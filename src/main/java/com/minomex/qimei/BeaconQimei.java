/*
 * Wraps one Qimei SDK instance, configured from a key/value map, and fetches its qimei16 or
 * qimei36 identifier. Both getters first call Init, which is synchronized and becomes a no-op once
 * the SDK's init reports success. They then try the SDK's synchronous getQimei and fall back to
 * its asynchronous listener. Results reach a TDMBridgeCallback as a TDMQimei key, a status code
 * and a string: 0 for success, 1 for an init error, 2 for a fetch error. The instance keeps
 * qimeiSDK, isInit and QimeiVersion across calls and logs through TDMQimei's static helpers.
 */
package com.minomex.qimei;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.minomex.callback.TDMBridgeCallback;
import com.tencent.tdm.qimei.sdk.IAsyncQimeiListener;
import com.tencent.tdm.qimei.sdk.IQimeiSDK;
import com.tencent.tdm.qimei.sdk.Qimei;
import com.tencent.tdm.qimei.sdk.QimeiSDK;

import java.util.Map;

public class BeaconQimei {
    /**
     * Map handed in by TDMQimei.Init; Init reads the keys defined in TDMQimei from it and ignores
     * values of the wrong type, except for the app id.
     */
    private Map<String, Object> configs;
    /**
     * Set only from the boolean returned by qimeiSDK.init, so a failed init is attempted again on
     * the next call.
     */
    private boolean isInit = false;
    private boolean isEnableOAID = false;
    private IQimeiSDK qimeiSDK;
    /**
     * Stays empty until Init reaches its last step; TDMQimei.GetQimeiVersion reads it.
     */
    public String QimeiVersion = "";
    private final String QIMEIURL = "GCloud.TDM.TGEMIT_QIMEI_ADDRESS_FORMAL";

    public BeaconQimei(Map<String, Object> _configs) {
        configs = _configs;
    }

    /**
     * Looks up a string in the application's manifest meta-data. Any exception is logged and
     * yields null, including one from a package that has no meta-data bundle.
     */
    private String ReadQimeiURL(Context context, String metaName) {

        String value = null;

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            value = appInfo.metaData.getString(metaName);

        } catch (Exception e) {
            TDMQimei.LogError("GetMetaString exception : " + metaName);
            TDMQimei.LogError("Exception Track: " + e.getMessage());
        }

        return value;
    }

    /**
     * Synchronized so concurrent getters cannot configure the SDK twice. Error paths report code 1
     * under the Init key, while a successful run sends no callback at all.
     */
    public synchronized void Init(Context context, TDMBridgeCallback callback) {

        if (isInit) {
            TDMQimei.LogInfo("qimei has initialzed");
            return;
        }

        if (context == null) {
            if (callback != null)
                callback.OnResult(TDMQimei.Init, 1, null);

            TDMQimei.LogError("BeaconMiniQimei beacon init context error");
            return;
        }

        Object appIdObj = configs.get(TDMQimei.AppID);
        // Rejects a missing, non-String or empty app id before any SDK object is obtained, so
        // qimeiSDK stays null when a first call fails here.
        if (!(appIdObj instanceof String) || "".equals(appIdObj)) {
            if (callback != null)
                callback.OnResult(TDMQimei.Init, 1, "App id should not empty");

            TDMQimei.LogError("beacon init error, App id should not empty");
            return;
        }

        TDMQimei.LogInfo("BeaconQimei Start init");

        qimeiSDK = QimeiSDK.getInstance(appIdObj.toString());

        Object isEnableOAIDObj = configs.get(TDMQimei.EnableOAID);
        if (isEnableOAIDObj instanceof Boolean) {
            isEnableOAID = (boolean) isEnableOAIDObj;
        }

        TDMQimei.LogInfo("Set qimeisdk enable oaid  = " + isEnableOAID);
        // Android ID and MAC collection are switched off on every run; OAID follows the config
        // flag, which defaults to false.
        qimeiSDK.getStrategy().enableAndroidId(false).enableMAC(false).enableOAID(isEnableOAID);

        // IMEI and IMSI are disabled only when both the app's target SDK and the running device
        // are at Android 10 (API 29) or above. For example, target 28 on an API 30 device leaves
        // them at the SDK's own setting.
        if(context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            qimeiSDK.getStrategy().enableIMEI(false).enableIMSI(false);
        }

        Object appVerObj = configs.get(TDMQimei.AppVersion);
        if (appVerObj instanceof String) {
            TDMQimei.LogInfo("AppVersion:" + appVerObj.toString());
            qimeiSDK.setAppVersion(appVerObj.toString());
        }

        // qimeiSDK is already assigned at this point, so if init returns false the getters still
        // use this instance, and the next Init call repeats the whole setup.
        isInit = qimeiSDK.init(context);

        Object testModeObj = configs.get(TDMQimei.TestMode);
        if (testModeObj instanceof Boolean) {
            boolean isTestMode = (boolean) testModeObj;
            qimeiSDK.setLogAble(isTestMode);
        }

        String ver = qimeiSDK.getSdkVersion();
        TDMQimei.LogInfo(String.format("Qimei SDK Version : %s", ver));
        QimeiVersion = ver;
    }

    /**
     * When the SDK already holds a non-empty qimei16, returns it at once and also reports it with
     * code 0. Otherwise returns null, and the value, or code 2 on failure, arrives later through
     * the listener.
     */
    public String getQimei(Context context, final TDMBridgeCallback callback) {
        TDMQimei.LogInfo("BeaconMiniQimei start get qimei");
        Init(context, callback);

        // Reached when Init stopped before getInstance, for example on an empty app id; the caller
        // has already been sent the Init error.
        if (qimeiSDK == null) {
            TDMQimei.LogError("BeaconMiniQimei get QimeiSDK instance fail");
            return null;
        }

        Qimei qimei = qimeiSDK.getQimei();
        String miniQimei16 = null;
        if ((qimei != null) && ((miniQimei16 = qimei.getQimei16()) != null)
                && (miniQimei16.length() > 0)) {
            if (callback != null)
                callback.OnResult(TDMQimei.GetQimei, 0, miniQimei16);

            return miniQimei16;
        }

        // Asynchronous path: the listener runs whenever the SDK dispatches, and without a callback
        // the result is discarded.
        qimeiSDK.getQimei(new IAsyncQimeiListener() {
            @Override
            public void onQimeiDispatch(Qimei qimei) {
                TDMQimei.LogInfo("BeaconMiniQimei success to get qimei");
                if (callback == null) {
                    TDMQimei.LogError("BeaconMiniQimei no callback, give up this result");
                    return;
                }

                if (qimei == null) {
                    TDMQimei.LogError("BeaconMiniQimei fail to get qimei");
                    callback.OnResult(TDMQimei.GetQimei, 2, "fail to get qimei");
                    return;
                }

                String miniQimei16 = qimei.getQimei16();
                // A dispatched Qimei whose qimei16 is null or empty counts as a failure and is
                // reported with code 2.
                if ((miniQimei16 == null) || (miniQimei16.isEmpty())) {
                    TDMQimei.LogError("BeaconMiniQimei success to get qimei, but no value");
                    callback.OnResult(TDMQimei.GetQimei, 2, "may be no permission");
                    return;
                }

                callback.OnResult(TDMQimei.GetQimei, 0, miniQimei16);
            }
        });

        return null;
    }

    /**
     * Follows the same flow as getQimei, but reads qimei36 and reports under the GetQimei36 key.
     */
    public String getQimei36(Context context, final TDMBridgeCallback callback) {
        TDMQimei.LogInfo("BeaconMiniQimei start get qimei36");
        Init(context, callback);

        if (qimeiSDK == null) {
            TDMQimei.LogError("BeaconMiniQimei get QimeiSDK instance fail");
            return null;
        }

        Qimei qimei = qimeiSDK.getQimei();
        String miniQimei36 = null;
        if ((qimei != null) &&
                ((miniQimei36 = qimei.getQimei36()) != null) &&
                (!miniQimei36.isEmpty())) {
            if (callback != null)
                callback.OnResult(TDMQimei.GetQimei36, 0, miniQimei36);

            return miniQimei36;
        }

        qimeiSDK.getQimei(new IAsyncQimeiListener() {
            @Override
            public void onQimeiDispatch(Qimei qimei) {
                TDMQimei.LogInfo("BeaconMiniQimei success to get qimei36");
                if (callback == null) {
                    TDMQimei.LogError("no callback, give up this result");
                    return;
                }

                if (qimei == null) {
                    TDMQimei.LogError("BeaconMiniQimei fail to get qimei36");
                    callback.OnResult(TDMQimei.GetQimei36, 2, "fail to get qimei36");
                    return;
                }

                String miniQimei36 = qimei.getQimei36();
                if ((miniQimei36 == null) || (miniQimei36.isEmpty())) {
                    TDMQimei.LogError("BeaconMiniQimei success to get qimei36, but no value");
                    callback.OnResult(TDMQimei.GetQimei36, 2, "may be no permission");
                    return;
                }

                callback.OnResult(TDMQimei.GetQimei36, 0, miniQimei36);
            }
        });

        return null;
    }
}
