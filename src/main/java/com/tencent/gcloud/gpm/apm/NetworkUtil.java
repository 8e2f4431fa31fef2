/*
 * Sorts the device's active connection into the NET_* codes and reports VPN state, using the
 * deprecated NetworkInfo API. It also converts the Wi-Fi RSSI to a 0..4 level. Errors are logged
 * through GPMLogger and fall back to NET_NONE, no VPN, or level 0.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.Pair;

public class NetworkUtil {
    public static final int NET_NONE = 0;
    public static final int NET_WIFI = 1;
    public static final int NET_2G = 2;
    public static final int NET_3G = 3;
    public static final int NET_4G = 4;
    public static final int NET_5G = 5;
    public static final int NET_OTHER = 6;

    /**
     * Left: the active network, NET_NONE, NET_WIFI or a cellular generation (NET_2G..NET_5G, NET_OTHER);
     * right: whether a VPN is connected.
     */
    @SuppressWarnings("deprecation")
    public static Pair<Integer, Boolean> getNetworkState(Context context) {
        int state = NET_NONE;
        boolean vpn = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm.getActiveNetworkInfo();
            // A network that exists but is not connected counts as NET_NONE. Connected types other
            // than Wi-Fi and mobile, such as Ethernet, become NET_OTHER.
            if (active != null && active.isConnected()) {
                if (active.getType() == ConnectivityManager.TYPE_WIFI) {
                    state = NET_WIFI;
                } else if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
                    state = cellularGeneration(active.getSubtype());
                } else {
                    state = NET_OTHER;
                }
            }
            // VPN is checked apart from the active network, so it can be true alongside any state.
            // An exception thrown before this point leaves vpn false.
            NetworkInfo vpnInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            vpn = vpnInfo != null && vpnInfo.isConnected();
        } catch (Exception e) {
            GPMLogger.w("getNetworkState: " + e.getMessage());
        }
        return new Pair<>(state, vpn);
    }

    /**
     * Maps a TelephonyManager subtype to a generation. For example, NETWORK_TYPE_HSPAP gives
     * NET_3G and NETWORK_TYPE_NR gives NET_5G. Subtypes not listed fall through to NET_OTHER.
     */
    private static int cellularGeneration(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NET_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NET_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is grouped with LTE as NET_4G.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NET_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NET_5G;
            default:
                return NET_OTHER;
        }
    }

    /**
     * The Wi-Fi signal as a level from 0 to 4, the scale of the cellular level.
     */
    public static int GetWifiStrength(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            // calculateSignalLevel with 5 levels puts the RSSI into a bucket from 0 to 4; a null
            // connection info gives 0.
            return info == null ? 0 : WifiManager.calculateSignalLevel(info.getRssi(), 5);
        } catch (Exception e) {
            GPMLogger.w("GetWifiStrength: " + e.getMessage());
            return 0;
        }
    }
}
